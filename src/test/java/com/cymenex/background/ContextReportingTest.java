/*
 * Drives the app through the harness on a simulated phone: it sets the last known GPS fix, fires
 * the next scheduled alarm, and delivers activity-recognition results. It then checks what the
 * harness's server recorded. The single test depends on its steps running in order. Sign-in posts
 * the first fix, and later alarms post only fixes that moved. A repeated vehicle detection sends
 * one state change. A resync then puts the driving reply first on the watch, and a still detection
 * sends the second change.
 */
package com.cymenex.background;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.cymenex.AppHarness;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;
import com.cymenex.standin.StandInWatch;
import com.cymenex.standin.WatchRunner;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J21: the phone's location reaches POST /locations at sign-in and on the location alarm (3001)
 * once it has moved; activity recognition reaches PUT /user/state (3011) when driving starts or
 * stops; while driving, the driving replies are offered first.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextReportingTest {
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	/**
	 * Replaces the shadow LocationManager's last known GPS fix, stamped with the current time;
	 * nothing is sent until the app next reads it, at sign-in or on alarm().
	 */
	private void at(double lat, double lng) {
		Location l = new Location(android.location.LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((android.location.LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, l);
	}

	/** The location alarm goes off. */
	private void alarm() throws Exception {
		AlarmManager alarms = (AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE);
		// Sending the soonest scheduled alarm's PendingIntent runs it as if it had fired; an alarm
		// must already be scheduled or the peek yields null.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		h.settle();
	}

	private void detect(int activity) {
		// Every detection is delivered with confidence 90.
		ActivityRecognitionClient.deliver(new DetectedActivity(activity, 90));
		h.settle();
	}

	private JSONArray locations() throws Exception {
		// The snapshot's "locations" array holds each posted fix in arrival order.
		return h.server.snapshot(AppHarness.EMAIL).getJSONArray("locations");
	}

	@Test
	public void locationAndDrivingReachServer() throws Exception {
		h = AppHarness.start();
		HangoutsTest.addBob(h);
		at(52.5200, 13.4050);
		h.launchSignedIn(AppHarness.EMAIL);
		h.until(() -> h.server.requests("POST /locations").size() == 1);
		assertEquals(52.52, locations().getJSONObject(0).getDouble("lat"), 1e-6);

		// 100 m is no move; 1.1 km is.
		at(52.5209, 13.4050);
		alarm();
		at(52.5300, 13.4050);
		alarm();
		// The test waits for at least two posts, then settles, so the exact count of two below
		// would also catch a late third post.
		h.until(() -> h.server.requests("POST /locations").size() >= 2);
		h.settle();
		assertEquals(2, locations().length());
		assertEquals(52.53, locations().getJSONObject(1).getDouble("lat"), 1e-6);

		// Only a change between driving and not driving is sent.
		detect(DetectedActivity.IN_VEHICLE);
		// The second identical detection repeats the driving state; the exact count of one PUT
		// below shows it sent nothing.
		detect(DetectedActivity.IN_VEHICLE);
		h.until(() -> h.server.requests("PUT /user/state").size() >= 1);
		h.settle();
		assertEquals(1, h.server.requests("PUT /user/state").size());
		assertTrue(h.server.snapshot(AppHarness.EMAIL).getJSONObject("state").getBoolean("driving"));

		AWUserSettingsTypes.GeneralSettings general = AWUserSettings.getGeneralSettings();
		general.enableHangouts = true;
		AWUserSettings.setGeneralSettings(general);
		// Message 3003 forces a second GET /sync, which the next two waits require, so the reply
		// list holds the driving reply before a message arrives.
		h.app.startService(new Intent(h.app, CymenexService.class).putExtra("message", 3003));
		h.until(() -> h.server.requests("GET /sync").size() == 2);
		h.until(() -> h.service().getPebbleManager().getHangoutsUseCase().getCannedResponses().contains("Driving, will reply soon"));
		h.settle();
		HangoutsTest.postHangouts(h, "Bob", "where are you?");
		// SELECT opens the message and DOWN opens its replies; the first row is the SMS header and
		// the driving reply must come directly after it.
		WatchRunner.press(h.watch, StandInWatch.SELECT);
		h.settle();
		WatchRunner.press(h.watch, StandInWatch.DOWN);
		h.settle();
		assertEquals(Arrays.asList("SMS to Bob", "Driving, will reply soon"), h.watch.texts().subList(0, 2));

		// STILL ends driving, which is a change, so a second PUT must follow with driving false.
		detect(DetectedActivity.STILL);
		h.until(() -> h.server.requests("PUT /user/state").size() == 2);
		assertFalse(h.server.snapshot(AppHarness.EMAIL).getJSONObject("state").getBoolean("driving"));
	}
}
