// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionResult: a detection,
// carried as an extra of the intent that ActivityRecognitionClient sends to the requested PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

public class ActivityRecognitionResult implements Serializable {
	static final String EXTRA_ACTIVITY_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

	private final DetectedActivity mostProbableActivity;
	/**
	 * The two time fields have no getters in this stub, while Play services offers getTime() and
	 * getElapsedRealtimeMillis().
	 */
	private final long time;
	private final long elapsedRealtimeMillis;

	public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time, long elapsedRealtimeMillis) {
		this.mostProbableActivity = mostProbableActivity;
		this.time = time;
		this.elapsedRealtimeMillis = elapsedRealtimeMillis;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) instanceof ActivityRecognitionResult;
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) : null;
	}

	public DetectedActivity getMostProbableActivity() {
		return mostProbableActivity;
	}
}
