// Stand-in for Google Play services' com.google.android.gms.location.LocationClient. getLastLocation hands on
// to Android's LocationManager: the newest last known location of its providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient extends ConnectingClient {
	private final Context context;

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		super(callbacks);
		this.context = context;
	}

	public Location getLastLocation() {
		if (!connected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (SecurityException e) {
				// No permission for this provider.
			} catch (IllegalArgumentException e) {
				// Provider unknown to this device.
			}
		}
		return newest;
	}
}
