// Stand-in for Google Play services' com.google.android.gms.auth.GooglePlayServicesAvailabilityException:
// a token could not be had because Play services itself is missing or out of date.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
	public GooglePlayServicesAvailabilityException(String message, Intent intent) {
		super(message, intent);
	}
}
