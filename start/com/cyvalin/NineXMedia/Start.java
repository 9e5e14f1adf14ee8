/*
 * A single JUnit test used as a runner. It launches the app against a StandInServer with
 * Robolectric's log streamed to stdout. If the channel and stream system properties are given, it
 * plays them for the given number of seconds. While that runs, it prints each new toast, overlay
 * change and started activity, and at the end every URL the server received. The instance fields
 * remember what has already been printed, so each poll prints only changes.
 */
package com.cyvalin.NineXMedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Starts the app under its host with the stand-in server of stubs/ (see the README):
 * mvn -q test -Dtest=Start [-Dchannel="9X Music" -Dstream=URL [-Dseconds=N]]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private int mToasts = 0;
	private final Set<String> mToldToasts = new HashSet<String>();
	private String mOverlay = "";

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		StandInServer server = new StandInServer();
		try {
			ActivityController<NineXMedia> app = Host.launch();
			say("launched " + app.get().getClass().getName() + ", WebView shows "
					+ shadowOf(Host.webView(app.get())).getLastLoadedUrl() + (app.get().isFinishing() ? ", finishing" : ""));
			toasts();
			String channel = System.getProperty("channel");
			String stream = System.getProperty("stream");
			if (channel != null && stream != null) {
				final ActivityController<NativePlayer> player = Host.play(app.get(), channel, stream);
				say("started " + player.getIntent().getComponent().getClassName() + " with " + player.getIntent().getExtras());
				// seconds defaults to 20. The check always answers false, so Host.run lasts the
				// full time and prints at every 50 ms step.
				Host.run(Long.parseLong(System.getProperty("seconds", "20")) * 1000, () -> {
					toasts();
					overlay(player.get());
					started(player.get());
					return false;
				});
				// Destroys the player before the requests are listed, so the list ends with what
				// the player sent up to that point.
				player.pause().stop().destroy();
				say("player destroyed");
			}
			toasts();
			List<String> requests = server.requests();
			say("the stand-in server received " + requests.size() + " requests:");
			for (String request : requests) {
				say("  " + request);
			}
		} finally {
			server.stop();
		}
	}

	private static void say(String line) {
		System.out.println("[start] " + line);
	}

	// A toast the app shows again each second is told once.
	private void toasts() {
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		// mToasts carries over from one call to the next, so each toast is read once; mToldToasts
		// keeps repeats of the same text from printing again.
		for (; mToasts < shown.size(); mToasts++) {
			// The toast's text is read from its shadow's private field by reflection.
			String text = ReflectionHelpers.getField(Shadow.extract(shown.get(mToasts)), "text");
			if (mToldToasts.add(text)) {
				say("toast: " + text);
			}
		}
	}

	private void overlay(Activity player) {
		StringBuilder texts = new StringBuilder();
		for (TextView view : Host.overlay(player)) {
			texts.append(" [").append(view.getText().toString().replace("\n", "\\n")).append("]");
		}
		// Prints only when the joined texts change; an empty string stands for no overlay views.
		if (!texts.toString().equals(mOverlay)) {
			mOverlay = texts.toString();
			say("overlay:" + (mOverlay.isEmpty() ? " none" : mOverlay));
		}
	}

	private static void started(Activity activity) {
		Intent intent = Host.started(activity);
		if (intent != null) {
			say("started " + intent.getComponent().getClassName() + " with " + intent.getExtras());
		}
	}
}
