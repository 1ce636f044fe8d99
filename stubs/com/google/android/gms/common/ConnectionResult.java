// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the outcome of connecting
// a client, with an optional screen (a PendingIntent) that lets the user resolve a failure.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Only six of Play services' status codes are defined here; the real class has more, such as
 * NETWORK_ERROR and RESOLUTION_REQUIRED.
 */
public final class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int SERVICE_INVALID = 9;

	private final int statusCode;
	private final PendingIntent resolution;

	public ConnectionResult(int statusCode, PendingIntent resolution) {
		this.statusCode = statusCode;
		this.resolution = resolution;
	}

	public int getErrorCode() {
		return statusCode;
	}

	public boolean hasResolution() {
		return statusCode != SUCCESS && resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution()) {
			activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
		}
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + statusCode + ", resolution=" + resolution + "}";
	}
}
