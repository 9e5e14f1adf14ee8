/*
 * Robolectric tests of the player activity and the ad SDK it drives, run against a StandInServer
 * whose ads map each test rewrites through serveAd. A test launches the app, plays a channel
 * through Host.play and lets both clocks run with Host.run. It then checks the ordered list of
 * URLs the server received: ads map requests, VAST tracker hits, the SDK's own track/ calls and
 * error reports. The helpers count and order those URLs, read the ad overlay and pull the session
 * number out of the stream URI. @After destroys any player still open before stopping the server.
 */
package com.cyvalin.NineXMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;
import us.norrarex.libadsparx.NorrarexManager;
import us.norrarex.libadsparx.ui.InAppBrowser;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private static final String STREAM = "http://stream.example/live/9xmusic.m3u8";
	private static final String API = "http://ads-server.example/adserver/index.php/api/";
	private StandInServer server;
	private ActivityController<NativePlayer> player;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer();
	}

	@After
	public void stopAll() {
		if (player != null) {
			player.pause().stop().destroy();
		}
		server.stop();
	}

	// The stand-in's ads map with this ad (duration and skip offset in s, start in ms from now) and
	// these config names and values; returns the map.
	private JSONObject serveAd(int duration, int skipOffset, int startMs, Object... config) throws Exception {
		// Reads the base ads map file afresh on each call, so one test's changes never reach
		// another test.
		JSONObject map = new JSONObject(new String(Files.readAllBytes(Paths.get(StandInServer.ADS_MAP_FILE)), "UTF-8"));
		JSONObject campaign = map.getJSONObject("campaign");
		// The stop time is start plus duration: serveAd(4, 1, 300) gives adStartEpoch 300 and
		// adStopEpoch 4300.
		campaign.put("duration", duration).put("skipOffset", skipOffset).put("adStartEpoch", startMs).put("adStopEpoch", startMs + duration * 1000);
		// config holds name, value pairs; an odd count throws ArrayIndexOutOfBoundsException at
		// the last name.
		for (int i = 0; i < config.length; i += 2) {
			map.getJSONObject("config").put((String) config[i], config[i + 1]);
		}
		server.setAdsMap(map.toString());
		return map;
	}

	private void play() throws Exception {
		play("9X Music", STREAM);
	}

	private void play(String channel, String stream) throws Exception {
		player = Host.play(Host.launch().get(), channel, stream);
	}

	private int count(String urlPart) {
		int n = 0;
		for (String url : server.requests()) {
			if (url.contains(urlPart)) {
				n++;
			}
		}
		return n;
	}

	private boolean runUntilRequested(String urlPart, int times, long ms) throws InterruptedException {
		// Polls in Host.run's 50 ms steps and is true once at least times matching requests have
		// arrived within ms.
		return Host.run(ms, () -> count(urlPart) >= times);
	}

	private List<TextView> overlay() {
		return Host.overlay(player.get());
	}

	private String session() {
		// The regex keeps only the digits after uuid=, so "...m3u8?uuid=1234&" gives "1234".
		return NorrarexManager.getInstance().getURI(STREAM).toString().replaceAll(".*uuid=(\\d+).*", "$1");
	}

	// Whether the requests hold these URL parts in this order.
	private boolean inOrder(String... steps) {
		// A greedy forward scan: each step is matched by the first later request that contains it.
		// inOrder("a", "b", "a") therefore needs an a, then a b, then another a after that b.
		int at = 0;
		for (String url : server.requests()) {
			if (at < steps.length && url.contains(steps[at])) {
				at++;
			}
		}
		return at == steps.length;
	}

	@Test
	public void channelPlaysWithBannerAndItsAdRunsTheTrackingChainUntilDestroyed() throws Exception {
		// A 4 s ad that can be skipped after 1 s and starts 300 ms from now, so its quartiles come
		// about a second apart.
		serveAd(4, 1, 300);
		play();
		LinearLayout banner = (LinearLayout) player.get().findViewById(R.id.linearLayout2);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		MediaPlayer media = ReflectionHelpers.getField(player.get(), "mMediaPlayer");
		assertTrue(media.isPlaying());
		// \Q and \E quote the stream URL so its dots and ? match literally; after it must come
		// ?uuid= with 16 digits and a trailing &.
		assertTrue(NorrarexManager.getInstance().getURI(STREAM).toString().matches("\\Q" + STREAM + "\\E\\?uuid=\\d{16}&"));
		assertEquals(DataSource.toDataSource(player.get(), NorrarexManager.getInstance().getURI(STREAM)), shadowOf(media).getDataSource());
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.equals("timed event: 9X_Music")));

		// Waits for the first ad's complete tracking call together with a second ads map request.
		assertTrue(Host.run(8000, () -> count("/track/complete") == 1 && count("/getAdsMap/") == 2));
		// The second request received must be an ads map request carrying this session's number.
		assertTrue(server.requests().get(1).matches("\\Q" + API + "getAdsMap/" + session() + "\\E/\\d+/9xmusic"));
		assertTrue(inOrder("getAdsMap/", "vast/start", "vast/firstQuartile", "vast/midpoint", "vast/thirdQuartile", "vast/complete", "getAdsMap/"));
		assertTrue(inOrder("vast/start", "vast/impression", "vast/creativeView"));
		// Each VAST step must come before the SDK's own track/ call of the same name. creativeView
		// has no vast/ URL of its own, so it is paired with vast/start.
		for (String step : new String[] {"creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
			assertTrue(step, inOrder("vast/" + (step.equals("creativeView") ? "start" : step), "track/" + step));
		}
		// The next ad gets its overlay too.
		assertTrue(Host.run(3000, () -> overlay().size() == 3));

		// Kept so the test can show that destroying the player replaces the manager singleton.
		NorrarexManager session = NorrarexManager.getInstance();
		player.pause().stop().destroy();
		player = null;
		int sent = server.requests().size();
		// Waits 1.5 s with no condition; the request count must not grow, showing that no further
		// request follows the destroy.
		Host.run(1500, () -> false);
		assertEquals(sent, server.requests().size());
		assertNotSame(session, NorrarexManager.getInstance());
	}

	@Test
	public void overlayCountsDownToSkipAndTheSkipIsReportedWithItsTokensThenTheNextAdsMapAsked() throws Exception {
		// A 12 s ad that can be skipped after 2 s and starts now.
		serveAd(12, 2, 0);
		play();
		assertTrue(Host.run(4000, () -> overlay().size() == 3));
		List<TextView> views = overlay();
		Button skip = (Button) views.get(0);
		assertEquals("You can skip to \nvideo in 2 seconds.", skip.getText().toString());
		assertEquals("Click on video to know more.", views.get(1).getText().toString());
		assertEquals("Ad:0:12", views.get(2).getText().toString());
		assertTrue(Host.run(4000, () -> skip.getText().toString().equals("Skip")));
		// The timer shows elapsed and total seconds; by the time Skip appears, 2 to 4 s have
		// passed, given the polling steps.
		assertTrue(views.get(2).getText().toString().matches("Ad:[2-4]:12"));

		skip.performClick();
		assertTrue(runUntilRequested("/track/skip/", 1, 3000));
		assertTrue(server.requests().contains("http://ads-server.example/track/skip/" + session() + "/-1/standin_ad/101/9xmusic"));
		assertEquals(0, count("/track/clickThrough"));
		assertTrue(Host.run(2000, () -> overlay().isEmpty()));
		// The skipped ad's slot ends with no more of its events, and the next ads map is asked for.
		assertTrue(runUntilRequested("/getAdsMap/", 2, 12000));
		assertEquals(0, count("/vast/thirdQuartile") + count("/vast/complete"));
	}

	@Test
	public void adsMapWithoutInternalTrackersStillSkips() throws Exception {
		JSONObject map = serveAd(30, 1, 0);
		// With internalTrackers removed, the skip must still work, and no track/ call or error
		// report may be sent.
		map.getJSONObject("campaign").remove("internalTrackers");
		server.setAdsMap(map.toString());
		play();
		assertTrue(Host.run(4000, () -> overlay().size() == 3));
		Button skip = (Button) overlay().get(0);
		assertTrue(Host.run(4000, () -> skip.getText().toString().equals("Skip")));
		skip.performClick();
		assertTrue(Host.run(2000, () -> overlay().isEmpty()));
		assertEquals(0, count("/track/") + count("/logVastError/"));
	}

	@Test
	public void touchOnTheAdOpensTheClickThroughInTheAppBrowser() throws Exception {
		// A known Android ID lets the test check the UID token in the URI after the click.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		serveAd(30, 2, 0);
		play();
		assertTrue(runUntilRequested("/vast/start", 1, 3000));
		View surface = player.get().findViewById(R.id.surface);
		long now = SystemClock.uptimeMillis();
		// A down event on the video surface counts as a click on the ad.
		assertTrue(surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		assertTrue(NorrarexManager.getInstance().isAdClicked());
		// After the click the URI changes form: the stream, then &nsf=nadv, the session number and
		// the device ID.
		assertEquals(STREAM + "&nsf=nadv&uuid=" + session() + "&UID=device-42", NorrarexManager.getInstance().getURI(STREAM).toString());

		Intent intent = Host.started(player.get());
		assertEquals(InAppBrowser.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://ads-server.example/click/standin_ad", intent.getStringExtra("CLICK_URL"));
		// Building InAppBrowser from the same intent checks that its WebView loads the click URL.
		InAppBrowser browser = Robolectric.buildActivity(InAppBrowser.class, intent).setup().get();
		WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://ads-server.example/click/standin_ad", shadowOf(page).getLastLoadedUrl());

		assertTrue(runUntilRequested("/track/clickThrough", 1, 3000));
		assertEquals(1, count("/vast/clickTracking"));
	}

	@Test
	public void disabledSdkStopsAfterTheAdsMap() throws Exception {
		// With enableSDK "0", only two requests reach the server and just one of them is an ads
		// map, so nothing follows the map.
		serveAd(4, 1, 0, "enableSDK", "0");
		play();
		Host.run(1500, () -> false);
		assertEquals(2, server.requests().size());
		assertEquals(1, count("/getAdsMap/"));
	}

	@Test
	public void adsMapNotGeneratedForTheSessionIsAskedAgainAfterNextreq() throws Exception {
		// With the map flagged as not generated for the session and nextreq 2, a second ads map
		// request must come about 2 s later; 1900 ms leaves room for timing. No VAST tracker may
		// fire in the meantime.
		serveAd(4, 1, 0, "isGetAdsMapGeneratedForSession", false, "nextreq", 2);
		long start = System.currentTimeMillis();
		play();
		assertTrue(runUntilRequested("/getAdsMap/", 2, 4000));
		assertTrue(System.currentTimeMillis() - start >= 1900);
		assertEquals(0, count("/vast/"));
	}

	@Test
	public void failedTrackerIsRetriedTwiceThenReportedToTheErrorUrl() throws Exception {
		serveAd(30, 2, 0);
		// vast/start fails on every hit, and exactly three hits are expected, a first try and two
		// retries, before logVastError is sent.
		server.fail("/vast/start");
		play();
		assertTrue(runUntilRequested("/logVastError/", 1, 5000));
		assertEquals(3, Collections.frequency(server.requests(), "http://ads-server.example/vast/start"));
		String report = server.requests().get(server.requests().size() - 1);
		// The report carries the failed URL, the COMMUNICATION error and the same Build fields
		// that PlatformServices reads.
		assertTrue(report, report.startsWith(API + "logVastError/Error/http://ads-server.example/vast/start/COMMUNICATION/" + Build.TYPE + "/Android/"));
		assertTrue(report, report.endsWith("/" + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.DEVICE + "/" + Build.VERSION.RELEASE + "/1.1.0.1"));
	}

	@Test
	public void pausedPlayerPlaysOnResumeRestartedOneAsksTheSameAdsMapUrlAndEndsTheOldChainAndBackFinishes() throws Exception {
		serveAd(8, 2, 0);
		play("9X Jalwa", "rtsp://stream.example/live/9xjalwa.sdp");
		assertTrue(runUntilRequested("/vast/start", 1, 3000));
		// Paused under a partial cover, the surface stays: resumed, it plays again.
		player.pause().resume();
		Host.idle();
		MediaPlayer media = ReflectionHelpers.getField(player.get(), "mMediaPlayer");
		assertTrue(media != null && media.isPlaying());
		// A full stop and restart must ask for the ads map again, with the same URL shape built
		// from the rtsp stream's name.
		player.pause().stop().restart().start().resume();
		assertTrue(runUntilRequested("/getAdsMap/", 2, 2000));
		String again = server.requests().stream().filter(url -> url.contains("/getAdsMap/")).reduce((first, last) -> last).get();
		assertTrue(again.matches("\\Q" + API + "getAdsMap/\\E\\d{16}/\\d+/9xjalwa.sdp"));
		// Only the new ad's chain goes on: its steps come a quarter (2 s) apart.
		assertTrue(runUntilRequested("/vast/firstQuartile", 1, 4000));
		// A midpoint within this second could only come from the old ad's chain, which began
		// before the restart.
		Host.run(1000, () -> false);
		assertEquals(0, count("/vast/midpoint"));
		// Back finishes the player and ends the channel's timed analytics event.
		player.get().onBackPressed();
		assertTrue(player.get().isFinishing());
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.equals("end timed event: 9X_Jalwa")));
	}
}
