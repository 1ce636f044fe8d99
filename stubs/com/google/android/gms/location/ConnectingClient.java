// Part of the Google Play services stand-in: the connection both location clients share. connect() reports
// onConnected on the main looper unless disconnect() came first.
package com.google.android.gms.location;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

abstract class ConnectingClient implements GooglePlayServicesClient {
	private final ConnectionCallbacks callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connecting = false;
	boolean connected = false;

	ConnectingClient(ConnectionCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (connecting) {
					connecting = false;
					connected = true;
					callbacks.onConnected(null);
				}
			}
		});
	}

	@Override
	public void disconnect() {
		connecting = false;
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}
}
