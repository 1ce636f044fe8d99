package com.cymenex.util;

import android.util.Log;

import com.splunk.mint.Mint;

/**
 * Logs caught exceptions and hands them to the crash reports. Never throws.
 */
public class AWException {

	public static void log(Throwable t) {
		Log.e(AWLog.TAG, "Exception", t);
		if(t instanceof Exception)
			Mint.logException((Exception) t);
	}

	public static void logWithMessage(Exception e, String key, String value) {
		Log.e(AWLog.TAG, key + ": " + value, e);
		Mint.logException(e);
	}
}
