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
		InputStream inputStreamTemp;
		String result = null;
							
		try {
			URL processedURL = new URL(inURL);
			// rebuilt through URI so that illegal characters get quoted
			URI uri = new URI(processedURL.getProtocol(), processedURL.getUserInfo(), processedURL.getHost(), 
					processedURL.getPort(), processedURL.getPath(), processedURL.getQuery(), processedURL.getRef());
			HttpURLConnection con =  (HttpURLConnection) uri.toURL().openConnection();

			// Only 200 yields a body; redirects that are not followed and error codes all return
			// null.
			switch(con.getResponseCode()){
			case HttpURLConnection.HTTP_OK: 			//code = 200					
				inputStreamTemp = con.getInputStream();
				// The connection is never disconnected, and only the reader wraps this stream, so
				// it is closed through the reader.
				result = readStream(inputStreamTemp);
				break;

			default:									//any other code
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
			long endTime =  System.currentTimeMillis();

			long contentLength = con.getContentLength();
			// The division is done on longs before the cast, so any result below 1 truncates to 0,
			// and an equal start and end time makes it divide by zero, which the catch turns into
			// 0. Content length is -1 when unknown. No request is sent before endTime is taken, so
			// the time span covers only opening the connection.
			bandwidth = (float)(contentLength/((endTime - startTime) * 1000));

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
			Log.e(TAG, ioException.toString());;
		} finally{
			if(reader != null){
				try {
					reader.close();
				} catch (IOException ioException) {
					Log.e(TAG, ioException.toString());;
				}
			}   
		}
		// On a read error, returns the partial text gathered so far, not null.
		return stringBuilder.toString();
	}
}
