package com.cymenex.util;

import android.util.Log;

/**
 * The app's log, under the tag that the bug report collects ("logcat -s CymenexJS").
 */
public class AWLog {
	public static final String TAG = "CymenexJS";

	public static void d(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void e(String message) {
		Log.e(TAG, String.valueOf(message));
	}

	public static void v(String message) {
		Log.v(TAG, String.valueOf(message));
	}
}
