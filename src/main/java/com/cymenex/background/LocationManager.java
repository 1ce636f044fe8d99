/*
 * Wraps a Play services location client. On connect it schedules a repeating alarm that starts
 * CymenexService with message code 3001. It also posts the last known location to /locations when
 * the device has moved more than 250 m. initialize() must come first and start() then connects.
 * mLastLocation changes only after a successful post, so it is both the movement baseline and the
 * fallback for getMostRecentLocation while disconnected.
 */
package com.cymenex.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.cymenex.AWHTTPClient;
import com.cymenex.server.AWJSONObjectResponseHandler;
import com.cymenex.server.AWRequestResponseHandler;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.splunk.mint.Mint;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationManager implements
	GooglePlayServicesClient.ConnectionCallbacks, // To know when location services is connected
	GooglePlayServicesClient.OnConnectionFailedListener // To know when location services connection fails
{

	private CymenexService cymenexService;
	private LocationClient mLocationClient;

	/**
	 * Built with request code 3001; the same PendingIntent is used to schedule and cancel the
	 * alarm, so cancel() matches it.
	 */
	private PendingIntent geoIntent;
	private AlarmManager alarmManager;
	private boolean alarmScheduled = false;

	/**
	 * Last location the server accepted; null until the first successful send.
	 */
	private Location mLastLocation = null;

	final static double EarthRadius = 6371000; // meters
	final static double MovementDistance =250.0; // meters

	public void locationLog(String s) {
		Log.d("CymenexJS", s);
	}

	public void initialize(CymenexService c) {
		cymenexService = c;
		mLocationClient = new LocationClient(c, this, this);
		alarmManager = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		Intent geoServiceIntent = new Intent(c, CymenexService.class);
		geoServiceIntent.putExtra("message", 3001);
		geoIntent = PendingIntent.getService(c, 3001, geoServiceIntent, 0);
	}

	public boolean isReady() {
		return mLocationClient.isConnected();
	}

	public void shutdown() {
		mLocationClient.disconnect();
	}

	public void start() {
		if (!mLocationClient.isConnected()) {
			mLocationClient.connect();
		}
	}

	/**
	 * While connected, returns the client's last fix, which may be null. Otherwise returns the
	 * last successfully sent location, or null.
	 */
	public Location getMostRecentLocation() {
		if ((mLocationClient != null) && mLocationClient.isConnected()) {
			return mLocationClient.getLastLocation();
		}
		return mLastLocation;
	}

	/**
	 * Equirectangular approximation: the longitude difference is scaled by the cosine of the mean
	 * latitude, and the Euclidean distance in radians is multiplied by the Earth radius. Example:
	 * a 0.003° latitude shift is 5.236e-5 rad, times 6,371,000 gives about 333.6 m, which is over
	 * 250, so the device has moved. With no baseline the result is true.
	 */
	private boolean hasMoved(Location loc) {
		// If we haven't moved far enough, don't send a location update

		boolean hasMoved = true;
		if (mLastLocation != null) {
			double lat1 = Math.toRadians(mLastLocation.getLatitude());
			double lon1 = Math.toRadians(mLastLocation.getLongitude());
			double lat2 = Math.toRadians(loc.getLatitude());
			double lon2 = Math.toRadians(loc.getLongitude());

			double x = (lon2 - lon1) * Math.cos( 0.5 * (lat1+lat2) );
			double y = lat2 - lat1;
			double hasMovedDistanceMeters = EarthRadius * Math.sqrt( x*x + y*y );

			hasMoved = hasMovedDistanceMeters > MovementDistance;    		
		}

		return hasMoved;
	}

	public void sendCurrentLocation() {
		if (mLocationClient.isConnected()) {

			final Location location;
			try {
				location = mLocationClient.getLastLocation();
				if (location == null) {
					Mint.logEvent("Failed getting location (null)");
					return;
				}
			}
			catch (Exception ex) {
				AWException.log(ex);
				return;
			}

			if (hasMoved(location)) {

				// Send to server
				sendLocation(location, new AWRequestResponseHandler() {
					@Override
					public void onSuccess(JSONObject jsonObject) {					
						// The baseline moves only on success, so a failed send is retried on the
						// next alarm even if the device has not moved.
						mLastLocation = location;
						AWLog.d("Sent current location successfully");
					}

					@Override
					public void onFailure(JSONObject jsonObject, Throwable throwable) {
						AWLog.d("Failed to send current location " + throwable);
					}
				});
			}
		}
	}

	/**
	 * The first alarm fires 30 minutes from now and then roughly every 15 minutes.
	 * ELAPSED_REALTIME does not wake a sleeping device. A prior alarm is cancelled so only one is
	 * ever registered.
	 */
	private void scheduleAlarms() {
		locationLog("Scheduling location update alarm.");

		if (alarmScheduled) {
			alarmManager.cancel(geoIntent);
		}

		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 30*60*1000, 15*60*1000, geoIntent);
		alarmScheduled = true;
	}

	@Override
	public void onConnected(Bundle bundle) {
		if (mLocationClient.isConnected()) {
			if (!alarmScheduled) {
				scheduleAlarms();
			}
			sendCurrentLocation();
		}
	}

	@Override
	public void onDisconnected() {
		// not interested.
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	private static final String LOCATIONS_PATH = "/locations";

	/**
	 * The body is {"geo":[latitude, longitude]}, latitude first. If encoding fails the handler is
	 * never called.
	 */
	public void sendLocation(final Location userLocation, final AWRequestResponseHandler handler) {
		// Create JSON object to send
		JSONObject params = new JSONObject();
		JSONArray geoArray = new JSONArray();

		try {		
			geoArray.put(userLocation.getLatitude());
			geoArray.put(userLocation.getLongitude());
			params.put("geo", geoArray);
		} catch (JSONException e) {
			AWException.log(e);
			AWLog.d("Error encoding JSON for location update");
			return;
		}

		AWLog.v("Sending location info to server");

		// Create the POST with JSON data
		AWHTTPClient.postJSON(LOCATIONS_PATH, params, new AWJSONObjectResponseHandler() {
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

	/**
	 * Diagnostic logging only: exceptions are reported to Mint instead of being thrown.
	 */
	public void logState() {
		try {
			boolean clientConnected = mLocationClient.isConnected();
			AWLog.d("LocationManager: connected = " + clientConnected);

			if (clientConnected) {
				Location loc = mLocationClient.getLastLocation();
				boolean hasLocation = (loc != null);

				AWLog.d("LocationManager: hasLocation = " + hasLocation);
			}
		}
		catch (Exception e) {
			Mint.logException(e);
		}
	}
}
