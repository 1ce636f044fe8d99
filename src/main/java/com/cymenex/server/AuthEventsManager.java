/*
 * Keeps a list of authentication listeners and sends events to them by type. Callers register
 * listeners, then fire an event type with an optional string or connection result. The private
 * dispatcher maps each type to one listener method.
 */
package com.cymenex.server;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

public class AuthEventsManager {
	private ArrayList<AuthManagerEventListener> listeners = new ArrayList<AuthManagerEventListener>();

	/**
	 * Classes that want to listen to authManager events should implement this
	 */
	public interface AuthManagerEventListener {
		void onAuthSucceeded(String idToken);
		void onSignOut();
		void onAuthenticationError(String errorMessage, ConnectionResult connectionResult);
		void onAuthCancelled();
	}

	public enum AuthEventTypes {
		onAuthenticationFinished,
		onSignOut,
		onAuthenticationError,
		onAuthCancelled
	}

	public void addEventListener(AuthManagerEventListener newListener) {
		// Adding the same listener twice has no effect, so it is never notified twice for one
		// event.
		if (!listeners.contains(newListener)) {
			listeners.add(newListener);
		}
	}

	public void removeEventListener(AuthManagerEventListener oldListener) {
		listeners.remove(oldListener);
	}

	public void fireEvent(AuthEventTypes eventType) {
		// The shorter overloads fill the unused string with an empty string and the unused
		// connection result with null.
		this.fireEvent(eventType, "");
	}

	public void fireEvent(AuthEventTypes eventType, String stringParam) {
		this.fireEvent(eventType, stringParam, null);
	}

	public void fireEvent(AuthEventTypes eventType, ConnectionResult result) {
		this.fireEvent(eventType, "", result);
	}

	/**
	 * Listeners are called in registration order on the calling thread. Each listener registered
	 * when the event fires is told, even if a listener adds or removes listeners meanwhile.
	 */
	private void fireEvent(AuthEventTypes eventType, String stringParam, ConnectionResult result) {
		ArrayList<AuthManagerEventListener> told = new ArrayList<AuthManagerEventListener>(listeners);
		for (int x=0;x<told.size();x++) {
			AuthManagerEventListener listener;

			// A null entry ends the loop, so listeners registered after it are not called.
			if ((listener = told.get(x)) == null) {
				break;
			}

			switch (eventType) {
				case onAuthenticationError: {
					listener.onAuthenticationError(stringParam, result);

					break;
				}
				// The onAuthenticationFinished event reaches listeners as onAuthSucceeded, with
				// the string parameter passed as the ID token.
				case onAuthenticationFinished: {
					listener.onAuthSucceeded(stringParam);

					break;
				}
				case onSignOut: {
					listener.onSignOut();

					break;
				}
                case onAuthCancelled: {
                    listener.onAuthCancelled();

                    break;
                }
			}
		}
	}
}
