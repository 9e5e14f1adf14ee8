package us.norrarex.libadsparx.comm;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Blocking HTTP helpers, so call them off the main thread to avoid NetworkOnMainThreadException.
 */
public class ServerCommunication {
	
	private static final String TAG = ServerCommunication.class.getSimpleName(); 

	/**
	 * Sends a GET request to the given URL.
	 * 
	 * @param inURL	URL in any String format
	 * @return the response received from the server upon a successful request,
	 *         or null when the response code is not 200 or the request fails.
	 */
	public static String serverComm(String inURL) {
		String result = null;
							
		try {
			URL processedURL = new URL(inURL);
			// rebuilt through URI so that illegal characters get quoted
			URI uri = new URI(processedURL.getProtocol(), processedURL.getUserInfo(), processedURL.getHost(), 
					processedURL.getPort(), processedURL.getPath(), processedURL.getQuery(), processedURL.getRef());
			HttpURLConnection con =  (HttpURLConnection) uri.toURL().openConnection();

			// Only 200 yields a body; redirects that are not followed and error codes all return
			// null, and their connection is let go.
			switch(con.getResponseCode()){
			case HttpURLConnection.HTTP_OK: 			//code = 200					
				// The connection is never disconnected, and only the reader wraps this stream, so
				// it is closed through the reader.
				result = readStream(con.getInputStream());
				break;

			default:									//any other code
				con.disconnect();
				break; 
			}
		} catch(Exception exception) {
			//failures yield null
		}
		return result;
	}

	/**Computes the Internet bandwidth and returns in kbps
	 * 
	 * @return bandwidth in kbps.
	 */
	public float computeBandwith() {
		float bandwidth = 0;

		try{
			URL url = new URL("http://www.android.com/");

			long startTime = System.currentTimeMillis();
			HttpURLConnection con =  (HttpURLConnection) url.openConnection();
			// The time span covers the whole transfer: the body is read to its end and counted.
			InputStream in = con.getInputStream();
			long contentLength = 0;
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1; )
				contentLength += read;
			in.close();
			con.disconnect();
			long endTime =  System.currentTimeMillis();

			// Bits per ms are kilobits per second. An equal start and end time makes it divide by
			// zero, which the catch turns into 0.
			bandwidth = contentLength * 8 / (endTime - startTime);

		} catch (Exception e) {
			//failures yield 0
		} 
		return bandwidth;
	}	

	/**
	 * This will process the InputStream to String format.
	 * 
	 * @param in InputStream value.
	 * @return String string value of type String.
	 */
	private static String readStream(InputStream in) {
		BufferedReader reader = null;
		StringBuilder stringBuilder = new StringBuilder();

		try{
			reader = new BufferedReader (new InputStreamReader(in));
			String line = "";
			// readLine strips line breaks, so multi-line responses are joined with no separator.
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
		} catch (IOException ioException) {
			Log.e(TAG, ioException.toString());
			// A read error drops the partial text, so the caller sees the request as failed.
			return null;
		} finally{
			if(reader != null){
				try {
					reader.close();
				} catch (IOException ioException) {
					Log.e(TAG, ioException.toString());
				}
			}   
		}
		return stringBuilder.toString();
	}
}
