/*
 * Robolectric tests of the launcher activity's start-up. With the StandInServer running, it loads
 * the web app into a JavaScript-enabled WebView with its bridge. Restored from a Bundle, it shows
 * a loading dialog until the page finishes and decides where links open. With no network or no
 * server it toasts and finishes. Its probe of the web app must not hold up the main thread. Each
 * test that starts a server stops it in finally, so the next test can start its own.
 */
package com.cyvalin.NineXMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.ServerSocket;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchLoadsTheWebAppWithTheBridge() throws Exception {
		StandInServer server = new StandInServer();
		try {
			NineXMedia app = Host.launch().get();
			WebView webView = Host.webView(app);
			assertEquals("http://music-app.example/", shadowOf(webView).getLastLoadedUrl());
			assertTrue(webView.getSettings().getJavaScriptEnabled());
			assertNotNull(Host.bridge(app));
			assertEquals("Loading, Please wait...", ShadowToast.getTextOfLatestToast());
			assertEquals(Gravity.TOP, ShadowToast.getLatestToast().getGravity());
			assertFalse(app.isFinishing());
			assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.equals("event: App_icon")));
			// GetDateTimeInIST formats epoch zero 5 h 30 min ahead of UTC.
			assertEquals("01/01/1970 05:30 AM", NineXMedia.GetDateTimeInIST(new Date(0)));
		} finally {
			server.stop();
		}
	}

	@Test
	public void restoredLaunchShowsLoadingUntilThePageFinishesAndKeepsLinksInside() throws Exception {
		StandInServer server = new StandInServer();
		try {
			// setup(Bundle) passes a saved state, so the activity takes its restored path.
			// Host.probed is called here because buildActivity skips the wait that Host.launch
			// does.
			NineXMedia app = Robolectric.buildActivity(NineXMedia.class).setup(new Bundle()).get();
			assertTrue(Host.probed(app));
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			WebView webView = Host.webView(app);
			WebViewClient client = shadowOf(webView).getWebViewClient();
			// A link inside the web app returns true and loads in the same WebView.
			assertTrue(client.shouldOverrideUrlLoading(webView, "http://music-app.example/charts"));
			assertEquals("http://music-app.example/charts", shadowOf(webView).getLastLoadedUrl());
			// A link off the web app opens in the browser, away from the bridge.
			assertTrue(client.shouldOverrideUrlLoading(webView, "http://elsewhere.example/"));
			assertEquals("http://music-app.example/charts", shadowOf(webView).getLastLoadedUrl());
			Intent browser = Host.started(app);
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://elsewhere.example/", browser.getDataString());
			// Finishing the page load dismisses the loading dialog.
			client.onPageFinished(webView, "http://music-app.example/charts");
			assertFalse(loading.isShowing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void withoutNetworkItToastsAndFinishes() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks the default network inactive. The test expects the connection-required toast and a
		// finish, and no server is started.
		shadowOf(cm).setDefaultNetworkActive(false);
		NineXMedia activity = Robolectric.buildActivity(NineXMedia.class).setup().get();
		assertEquals("Internet connection is required for this application", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withTheWebAppDownItToastsAndFinishes() throws Exception {
		// No StandInServer runs here, so the probe gets no answer and the app reports the server
		// as unavailable.
		NineXMedia activity = Host.launch().get();
		assertEquals("Server is not available at this time, please try again later.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launchDoesNotHoldTheMainThreadWhileTheWebAppIsSilent() throws Exception {
		// Saved so that finally can put the proxy port back for later tests.
		String proxyPort = System.getProperty("http.proxyPort");
		try (ServerSocket silent = new ServerSocket(0)) {
			// Takes the connection and never answers, until it is closed.
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			// Closes the socket after 10 s, so a hung probe still ends if the test stops early.
			Thread watchdog = new Thread(() -> {
				try {
					Thread.sleep(10000);
					silent.close();
				} catch (Exception e) {
				}
			});
			watchdog.start();
			NineXMedia activity = Robolectric.buildActivity(NineXMedia.class).setup().get();
			// Had setup waited for the probe, the socket would be closed by now, so an open socket
			// shows that setup returned first.
			assertFalse("the launch waited for the web app", silent.isClosed());
			assertFalse(activity.isFinishing());
			// Closing the socket now makes the pending probe fail, which leads to the unavailable
			// toast and the finish. interrupt ends the watchdog's sleep.
			silent.close();
			watchdog.interrupt();
			assertTrue(Host.probed(activity));
			assertEquals("Server is not available at this time, please try again later.", ShadowToast.getTextOfLatestToast());
			assertTrue(activity.isFinishing());
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
	}
}
