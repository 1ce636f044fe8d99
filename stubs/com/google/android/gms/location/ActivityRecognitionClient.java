// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionClient. Requested
// updates stay registered after disconnect, as with the real service. There are no sensors here: whoever
// runs the app reports a detection through deliver(), which sends it to every registered PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.LinkedHashSet;
import java.util.Set;

public class ActivityRecognitionClient extends ConnectingClient {
	private static final Set<PendingIntent> requests = new LinkedHashSet<PendingIntent>();
	private static Context appContext;

	private final Context context;

	public ActivityRecognitionClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		super(callbacks);
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		checkConnected();
		synchronized (requests) {
			appContext = context;
			requests.add(callbackIntent);
		}
	}

	public void removeActivityUpdates(PendingIntent callbackIntent) {
		checkConnected();
		synchronized (requests) {
			requests.remove(callbackIntent);
		}
	}

	/** Reports a detected activity to every PendingIntent that requested updates. */
	public static void deliver(DetectedActivity activity) {
		ActivityRecognitionResult result = new ActivityRecognitionResult(activity, System.currentTimeMillis(),
				SystemClock.elapsedRealtime());
		synchronized (requests) {
			for (PendingIntent pendingIntent : requests) {
				try {
					pendingIntent.send(appContext, 0,
							new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result));
				} catch (PendingIntent.CanceledException e) {
					// A cancelled request gets no more updates.
				}
			}
		}
	}

	private void checkConnected() {
		if (!connected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		}
	}
}
