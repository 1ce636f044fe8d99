// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesClient: the callbacks of
// the older clients (LocationClient, ActivityRecognitionClient).
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {
	void connect();

	void disconnect();

	boolean isConnected();

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
