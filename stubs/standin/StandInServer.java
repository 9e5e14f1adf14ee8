/*
 * Stand-in for the servers the app talks to, which cannot be had here: the music web app
 * (http://music-app.example/), the ad server's getAdsMap answer, and the trackers, error reports and
 * click-through pages its ads map names. The app's URLs stay as they are: the JVM's
 * http.proxyHost / http.proxyPort point at this server on 127.0.0.1, so it receives absolute-form
 * requests and answers by host and path. The ad server is not rebuilt: it serves one ads map, with
 * no targeting, read from stubs/adsmap.json (or given by a test), where config.epochTime becomes the
 * server's clock and campaign.adStartEpoch / adStopEpoch are ms from now. It keeps every request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	public static final String ADS_MAP_FILE = "stubs/adsmap.json";

	private static final String[][] CHANNELS = {
			{"9X Music", "http://stream.example/live/9xmusic.m3u8"},
			{"9X Jhakaas", "http://stream.example/live/9xjhakaas.m3u8"},
			{"9X Tashan", "http://stream.example/live/9xtashan.m3u8"},
			{"9X Jalwa", "http://stream.example/live/9xjalwa.m3u8"}};

	private final HttpServer mServer;
	private final List<String> mRequests = new ArrayList<String>();
	private final Set<String> mFailing = new CopyOnWriteArraySet<String>();
	private volatile String mAdsMap;

	/** Starts on 127.0.0.1 at the port the JVM's http.proxyPort names. */
	public StandInServer() throws IOException {
		mAdsMap = new String(Files.readAllBytes(Paths.get(ADS_MAP_FILE)), StandardCharsets.UTF_8);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getProperty("http.proxyPort"))), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Serves this ads map, in the form of stubs/adsmap.json, from now on. */
	public void setAdsMap(String json) {
		mAdsMap = json;
	}

	/** Answers 500 to every request whose URL holds the given text. */
	public void fail(String urlPart) {
		mFailing.add(urlPart);
	}

	/** @return the URLs requested so far, oldest first */
	public List<String> requests() {
		synchronized (mRequests) {
			return new ArrayList<String>(mRequests);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String uri = exchange.getRequestURI().toString();
		String url = uri.startsWith("http") ? uri : "http://" + exchange.getRequestHeaders().getFirst("Host") + uri;
		synchronized (mRequests) {
			mRequests.add(url);
		}
		int status = 200;
		String type = "text/plain";
		String body = "OK " + url;
		for (String part : mFailing) {
			if (url.contains(part)) {
				status = 500;
				body = "failed";
			}
		}
		if (status == 200 && url.startsWith("http://music-app.example/")) {
			type = "text/html";
			body = musicPage();
		} else if (status == 200 && url.contains("/getAdsMap/")) {
			type = "application/json";
			try {
				body = adsMap();
			} catch (JSONException e) {
				status = 500;
				body = e.toString();
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String musicPage() {
		StringBuilder page = new StringBuilder("<html><body><h1>Channels</h1><ul>");
		for (String[] channel : CHANNELS) {
			page.append("<li><a href=\"#\" onclick=\"App.playMedia('").append(channel[0]).append("', '")
					.append(channel[1]).append("'); return false;\">").append(channel[0]).append("</a></li>");
		}
		return page.append("</ul></body></html>").toString();
	}

	private String adsMap() throws JSONException {
		long now = System.currentTimeMillis();
		JSONObject map = new JSONObject(mAdsMap);
		map.getJSONObject("config").put("epochTime", now);
		JSONObject campaign = map.optJSONObject("campaign");
		if (campaign != null) {
			campaign.put("adStartEpoch", now + campaign.getLong("adStartEpoch"));
			campaign.put("adStopEpoch", now + campaign.getLong("adStopEpoch"));
		}
		return map.toString();
	}
}
