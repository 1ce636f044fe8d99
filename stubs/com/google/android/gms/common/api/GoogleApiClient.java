// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. Connecting signs in
// with the Google account the client was built for (or the device's first one when none was set): when the
// account is on the device (AccountManager, type "com.google") onConnected follows, else onConnectionFailed
// with SIGN_IN_REQUIRED and Android's account chooser as the resolution. Callbacks come on the main looper.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * connect only queues finishConnect on the main looper, and a disconnect before that runs clears
 * connecting, so no callback comes at all; unlike Play services, nothing here ever calls
 * onConnectionSuspended, and listeners can be added only through the Builder.
 */
public final class GoogleApiClient {
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;
	private final String accountName;
	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connecting = false;
	private boolean connected = false;

	private GoogleApiClient(Builder builder) {
		context = builder.context;
		accountName = builder.accountName;
		callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
		failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	public synchronized boolean isConnecting() {
		return connecting;
	}

	public synchronized void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				finishConnect();
			}
		});
	}

	public synchronized void disconnect() {
		connecting = false;
		connected = false;
	}

	private void finishConnect() {
		boolean signedIn;
		synchronized (this) {
			if (!connecting) {
				return;
			}
			connecting = false;
			connected = signedIn = hasAccount();
		}
		if (signedIn) {
			for (ConnectionCallbacks c : callbacks) {
				c.onConnected(null);
			}
		} else {
			Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[] { GOOGLE_ACCOUNT_TYPE },
					null, null, null, null);
			PendingIntent resolution = PendingIntent.getActivity(context, 0, chooser,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution);
			for (OnConnectionFailedListener l : failedListeners) {
				l.onConnectionFailed(result);
			}
		}
	}

	private boolean hasAccount() {
		Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
		if (accountName == null) {
			return accounts.length > 0;
		}
		for (Account account : accounts) {
			if (account.name.equals(accountName)) {
				return true;
			}
		}
		return false;
	}

	public static final class Builder {
		private final Context context;
		private String accountName;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

		/**
		 * The API and its options are ignored and build never checks that one was added, whereas
		 * the Play services builder throws from build when no API was added.
		 */
		public <O> Builder addApi(Api<O> api, O options) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder setAccountName(String accountName) {
			this.accountName = accountName;
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
