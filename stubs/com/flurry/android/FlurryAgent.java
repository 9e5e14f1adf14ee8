/*
 * Stand-in for the Flurry analytics service's FlurryAgent (outside code, not rebuilt): only the
 * members NineXMedia and NativePlayer call. Each call logs what the app reported through
 * android.util.Log under the tag "FlurryAgent", so a run shows the sessions and events.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session start: " + context.getClass().getSimpleName() + " key " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end: " + context.getClass().getSimpleName());
	}

	/**
	 * Logging stays on whatever is passed, unlike the real agent, where false silences its output.
	 */
	public static void setLogEnabled(boolean enabled) {
		Log.i(TAG, "log enabled: " + enabled);
	}

	public static void setLogEvents(boolean events) {
		Log.i(TAG, "log events: " + events);
	}

	public static void setLogLevel(int level) {
		Log.i(TAG, "log level: " + level);
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "event: " + eventId);
	}

	public static void logEvent(String eventId, boolean timed) {
		Log.i(TAG, (timed ? "timed event: " : "event: ") + eventId);
	}

	public static void endTimedEvent(String eventId) {
		Log.i(TAG, "end timed event: " + eventId);
	}
}
