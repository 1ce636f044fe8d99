// Stand-in for Splunk Mint's com.splunk.mint.Mint (crash and event reports, not served by any registry):
// sessions, events and exceptions are written to the Android log under the tag "Mint".
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {
	private static final String TAG = "Mint";

	private Mint() {
	}

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "Session started for " + context.getPackageName());
	}

	public static void closeSession(Context context) {
		Log.i(TAG, "Session closed");
	}

	public static void flush() {
		Log.i(TAG, "Flushed");
	}

	public static void logEvent(String event) {
		Log.i(TAG, "Event: " + event);
	}

	public static void logException(Exception exception) {
		Log.e(TAG, "Handled exception", exception);
	}
}
