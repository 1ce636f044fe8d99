/*
 * Pairs startTimer and stopTimer by name to log elapsed milliseconds.
 */
package com.cymenex.util;

import java.util.HashMap;

/**
 * Times named spans of work and logs how long each took.
 */
public class Profiler {
	private static final HashMap<String, Long> startTimes = new HashMap<String, Long>();

	public static synchronized void startTimer(String name, String detail) {
		// Starting a name already running overwrites its earlier start time.
		startTimes.put(name, System.currentTimeMillis());
		AWLog.v("Profiler: " + name + " started (" + detail + ")");
	}

	public static synchronized void stopTimer(String name) {
		// Removing means each start is reported once; a stop without a start logs nothing.
		Long start = startTimes.remove(name);
		if(start != null)
			AWLog.v("Profiler: " + name + " took " + (System.currentTimeMillis() - start) + " ms");
	}
}
