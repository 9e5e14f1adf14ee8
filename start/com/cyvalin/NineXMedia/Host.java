package com.cyvalin.NineXMedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the parts around the app that its host (Robolectric), the web page and the device play:
 * launching the manifest's launcher activity, calling the page's bridge, starting the activity the
 * app asks for, creating the player's surface with a stream the host's MediaPlayer knows, and
 * letting the clock run.
 */
public class Host {
	private static final int STEP_MS = 50;
	/**
	 * One hour, so the stream never ends during a test.
	 */
	private static final int STREAM_MS = 3600 * 1000;

	/** Launches the manifest's MAIN / LAUNCHER activity and waits for its probe of the web app. */
	@SuppressWarnings("unchecked")
	public static ActivityController<NineXMedia> launch() throws ClassNotFoundException, InterruptedException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher class is read from the manifest, and the cast assumes it is NineXMedia.
		Class<NineXMedia> launcher = (Class<NineXMedia>) Class.forName(intent.getComponent().getClassName());
		ActivityController<NineXMedia> app = Robolectric.buildActivity(launcher, intent).setup();
		// The answer is ignored, so a probe that times out still hands back the app.
		probed(app.get());
		return app;
	}

	/** Waits until the app's probe of the web app has answered: a toast shows or the app finishes. */
	public static boolean probed(Activity app) throws InterruptedException {
		// shownToastCount counts every toast since the test began, so after an earlier toast this
		// returns at once.
		return run(35000, () -> ShadowToast.shownToastCount() > 0 || app.isFinishing());
	}

	/** @return the object the app registered as the page's bridge "App" */
	public static NineXMedia.AppJSInterface bridge(NineXMedia app) {
		return (NineXMedia.AppJSInterface) shadowOf(webView(app)).getJavascriptInterface("App");
	}

	public static WebView webView(NineXMedia app) {
		return (WebView) app.findViewById(R.id.webview);
	}

	/** Plays a channel as the page's link does, then starts the player the app asks for and creates its surface. */
	public static ActivityController<NativePlayer> play(NineXMedia app, String channel, String stream) {
		bridge(app).playMedia(channel, stream);
		Intent intent = started(app);
		ActivityController<NativePlayer> player = Robolectric.buildActivity(NativePlayer.class, intent).setup();
		// This is registered before the surface callbacks, which is when the player opens its
		// stream. Every source is 1 h long with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(STREAM_MS, 0));
		SurfaceView surface = (SurfaceView) player.get().findViewById(R.id.surface);
		SurfaceHolder holder = surface.getHolder();
		// Robolectric creates no surface by itself, so the callbacks are run by hand.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		idle();
		return player;
	}

	/**
	 * Lets the wall clock and the main looper's clock run together in steps of STEP_MS, until done
	 * answers true or steps adding up to ms have run.
	 * @return what done answered last
	 */
	public static boolean run(long ms, BooleanSupplier done) throws InterruptedException {
		for (long t = 0; t < ms; t += STEP_MS) {
			// The sleep lets background threads run in real time while the looper's clock moves by
			// the same step. run(1000, ..) takes at most 20 steps.
			Thread.sleep(STEP_MS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			// The check comes after each step, so a condition already true still costs 50 ms.
			if (done.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** @return the views the ad SDK shows over the player's video: skip button, label, timer */
	public static List<TextView> overlay(Activity player) {
		ViewGroup parent = (ViewGroup) player.findViewById(R.id.surface).getParent();
		List<TextView> views = new ArrayList<TextView>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) instanceof TextView) {
				views.add((TextView) parent.getChildAt(i));
			}
		}
		return views;
	}

	/** @return the next activity the given one started, or null */
	public static Intent started(Activity activity) {
		// getNextStartedActivity consumes the intent, so a second call gives the one after it or
		// null.
		return shadowOf(activity).getNextStartedActivity();
	}
}
