/*
 * Robolectric tests of the JavaScript bridge object that the launched app registers with its
 * WebView. Each test launches the app against a fresh StandInServer and calls bridge methods
 * directly, as the page would. It then checks the started activity and its extras, the loaded
 * URLs, the toasts and whether the app is finishing.
 */
package com.cyvalin.NineXMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	private static final String STREAM = "http://stream.example/live/9xmusic.m3u8";
	private StandInServer server;
	private NineXMedia app;

	@Before
	public void launch() throws Exception {
		server = new StandInServer();
		// Host.launch waits for the app's probe of the web app, so each test begins after the
		// launch toast or the finish.
		app = Host.launch().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void playMediaStartsThePlayerWithTheChannel() {
		Host.bridge(app).playMedia("9X Music", STREAM);
		Intent intent = Host.started(app);
		assertEquals(NativePlayer.class.getName(), intent.getComponent().getClassName());
		assertEquals(STREAM, intent.getStringExtra("URL"));
		assertEquals("YOUR_ADMOB_PUBLISHER_ID", intent.getStringExtra("ADVIEW_KEY"));
		assertEquals("9X Music", intent.getStringExtra("mname"));
		// Toasts posted to the main looper appear only once idle runs it; both the loading toast
		// and the now-playing toast must have shown.
		Host.idle();
		assertTrue(ShadowToast.showedToast("Loading : 9X Music"));
		assertTrue(ShadowToast.showedToast("Now Playing : 9X Music"));
	}

	@Test
	public void pageCallsLoadShowAndClose() {
		NineXMedia.AppJSInterface bridge = Host.bridge(app);
		ShadowWebView webView = shadowOf(Host.webView(app));
		bridge.runJS("next()");
		assertEquals("javascript:next()", webView.getLastLoadedUrl());
		// An empty argument loads the web app's root; a non-empty one loads that URL.
		bridge.refresh("");
		assertEquals("http://music-app.example/", webView.getLastLoadedUrl());
		bridge.refresh("http://music-app.example/charts");
		assertEquals("http://music-app.example/charts", webView.getLastLoadedUrl());
		bridge.showInfo("Top 10", "bottom", 2);
		Host.idle();
		assertEquals("Top 10", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.BOTTOM, ShadowToast.getLatestToast().getGravity());
		bridge.close();
		assertTrue(app.isFinishing());
	}
}
