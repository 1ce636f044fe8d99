package com.cymenex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cymenex.AppHarness;
import com.cymenex.android.R;
import com.cymenex.background.CymenexService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9: the hub's General screen; each switch is uploaded to the server and reaches the watch face
 * or the service's persistent notification.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	/** Taps the row with that header and runs until its upload has reached the server. */
	private void tap(String header) {
		ListView list = (ListView) h.front().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		int puts = h.server.requests("PUT /user/settings").size();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.settings_alerts_list_item_header);
			if (title != null && header.equals(title.getText().toString())) {
				row.performClick();
				h.until(() -> h.server.requests("PUT /user/settings").size() > puts);
				h.settle();
				return;
			}
		}
		throw new AssertionError("no row " + header);
	}

	/** The face's header with date, weekday and phone battery, on that day. */
	private static List<String> header(Calendar day) {
		String date = day.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + day.get(Calendar.DAY_OF_MONTH);
		return Arrays.asList("#{time_short}", date, day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US), "50%");
	}

	private JSONObject general() {
		return h.server.snapshot(AppHarness.EMAIL).optJSONObject("settings").optJSONObject("general");
	}

	@Test
	public void switchesReachServerWatchAndNotification() throws Exception {
		h = AppHarness.start();
		h.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50));
		long now = System.currentTimeMillis() / 1000;
		h.server.queueUseCase(AppHarness.EMAIL, "CalendarUseCase",
				new JSONObject().put("title", "Standup").put("startTime", now + 600).put("endTime", now + 2400));
		h.launchSignedIn(AppHarness.EMAIL);
		h.until(() -> !h.watch.stack.isEmpty() && h.watch.stack.get(0).allTexts().contains("Standup"));
		h.click(R.id.btn_general);
		h.until(() -> h.texts().contains("ANDROID"));
		Calendar before = Calendar.getInstance();
		assertEquals(h.watch.describe(), "#{battery}", h.watch.texts().get(1));

		tap("Show Weekday");
		tap("Show Date");
		tap("Show Pebble Battery %");
		tap("Show Phone Battery %");
		JSONObject general = general();
		assertTrue(general.getBoolean("showWeekday"));
		assertTrue(general.getBoolean("showDate"));
		assertFalse(general.getBoolean("showBattery"));
		assertTrue(general.getBoolean("showPhoneBattery"));
		// The face was made between the two readings of the clock: its date is the day of one of them.
		List<String> face = h.watch.texts().subList(0, 4);
		assertTrue(h.watch.describe(), face.equals(header(before)) || face.equals(header(Calendar.getInstance())));

		// The persistent notification puts the service in the foreground, and takes it out again.
		ShadowService service = shadowOf(CymenexService.getInstance());
		tap("Persistent Status Notification");
		assertTrue(general().getBoolean("enablePersistentNotification"));
		assertNotNull(service.getLastForegroundNotification());
		tap("Persistent Status Notification");
		assertTrue(service.isForegroundStopped());

		// Without notification access, Hangouts asks for it: "Enable Now" opens Android's settings.
		tap("Enable Hangouts Messages");
		assertTrue(general().getBoolean("enableHangouts"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(h.app).getNextStartedActivity();
		assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started.getAction());
		// "Cancel" takes the switch back off.
		tap("Enable Hangouts Messages");
		tap("Enable Hangouts Messages");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		h.until(() -> !general().optBoolean("enableHangouts", true));

		// Without the watch face and with nothing to notify, the watch app is closed.
		tap("Use Cymenex Watch Face");
		assertFalse(general().getBoolean("enableWatchFace"));
		h.settle();
		assertFalse(h.watch.describe(), h.watch.running);
	}
}
