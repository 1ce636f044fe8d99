package com.cymenex.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.cymenex.AWHTTPClient;
import com.cymenex.server.AWJSONObjectResponseHandler;
import com.cymenex.server.AWRequestResponseHandler;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes sure this install has a GCM registration ID and reports it to the server on every start.
 */
public class GcmRegistrationService extends IntentService {

	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	Context context;

	String regid;

	public GcmRegistrationService() {
		super("GcmRegistrationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		gcm = GoogleCloudMessaging.getInstance(this);
		context = getApplicationContext();

		regid = getRegistrationId(context);

		// An empty ID means there is no stored registration, or it was stored under another app
		// version.
		if (regid.equals("")) {
			registerInBackground();
		} else {
			// Already registered; send the registration ID to the server every time anyway.
			sendRegistrationIdToBackendInBackground();
		}
	}


	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// This key must match the one written in storeRegistrationId.
		String registrationId = prefs.getString("gcm_registration_id_release_production", "");
		if (registrationId.equals("")) {
			Log.i("CymenexJS", "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("CymenexJS", "App version changed.");
			return "";
		}
		return registrationId;
	}

	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences("Cymenex", Context.MODE_PRIVATE);
	}    

	private static final String PROPERTY_APP_VERSION = "appVersion";

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			AWException.log(e);
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// register blocks, so it and the synchronous server PUT both stay on this
					// background thread.
					regid = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration ID=" + regid;

					AWLog.v("About to send reg");

					// Now we have the registration ID from GCM; send it to our server.
					sendRegistrationIdToBackend();

				} catch (IOException ex) {
					msg = "GCM Registration Error: " + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d("CymenexJS", msg);
			}
		}.execute();
	}


	private void sendRegistrationIdToBackendInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				sendRegistrationIdToBackend();
				return null;
			}
		}.execute();
	}

	private void sendRegistrationIdToBackend() {
		final Context applicationContext = context.getApplicationContext();

		// The ID is stored locally only after the server accepts it. After a failed send nothing
		// is saved, so the next start registers again.
		sendUserRegistration(regid, new AWRequestResponseHandler() {
			public void onSuccess(JSONObject response) {
				AWLog.d("Sent GCM registration to server");

				// Store the gcm id in our local preferences
				storeRegistrationId(applicationContext, regid);
			}

			public void onFailure(JSONObject errorResponse, Throwable e) {
				AWLog.d("Failed to send GCM registration to server");
			}
		});    	
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);

		Log.i("CymenexJS", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("gcm_registration_id_release_production", regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, so the ID and version are saved together before this
		// returns.
		editor.commit();
	}

	private void sendUserRegistration(String registration, final AWRequestResponseHandler handler) {
		JSONObject params = new JSONObject();

		try {
			params.put("androidRegistrationId", registration);
		} catch (JSONException e) {
			AWException.log(e);
			// The request is still sent after this, with whatever params holds.
			AWLog.e("Failed to create JSON params for sendUserUpdate" + e);
		}

		AWLog.v("Sending GCM Registration/timeZone info to server");

		// Send the JSON data with a synchronous PUT
		AWHTTPClient.putJSONSynchronous("/user", params, new AWJSONObjectResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				handler.onSuccess(response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.onFailure(errorResponse, throwable);
			}
		});      

	}
}
