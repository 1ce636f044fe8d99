package com.cymenex.settings;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.cymenex.AppHarness;
import com.cymenex.android.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: the Alerts screens from the hub, their changes on the server and on the watch. */
@RunWith(RobolectricTestRunner.class)
public class AlertsSettingsTest {
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	@Test
	public void alertsChangedOnTheScreensReachServerAndWatch() throws Exception {
		h = AppHarness.start();
		// The object is kept so the wait below can tell, by identity, that a fetch has swapped in
		// new settings.
		Object defaults = AWUserSettings.getNotificationSettings();
		h.launchSignedIn(AppHarness.EMAIL);
		h.until(() -> AWUserSettings.settingsReceived && AWUserSettings.getNotificationSettings() != defaults);
		h.click(R.id.btn_alerts);
		assertTrue(h.texts().containsAll(Arrays.asList("SMS Alerts", "Email Alerts", "Calendar Alerts", "10:00PM - 8:00AM")));

		// SMS alerts: off, an interval added, the first edited, tested on the watch, then deleted.
		h.clickText("SMS Alerts");
		h.click(R.id.settings_notifications_enabled_cell);
		h.click(R.id.addVibrationButton);
		// fillDialog writes the values into the dialog's fields in order, first value into the
		// first child.
		fillDialog("300", "150");
		// A number too long for an int is not taken, and the screen stays.
		h.click(R.id.addVibrationButton);
		fillDialog("12345678901", "150");
		ListView list = (ListView) h.front().findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		fillDialog("500", "100");
		h.click(R.id.settings_notification_config_test_vibration);
		// The edited first row's 500 and 100 lead the pattern the watch is asked to vibrate: [500,
		// 100, 300].
		assertEquals(Arrays.asList(500, 100, 300), h.watch.vibrations.get(h.watch.vibrations.size() - 1));
		list.getChildAt(0).findViewById(R.id.settings_vibration_remove_button).performClick();
		h.settle();
		back();
		// Waits for the first PUT, sent after leaving the screen.
		h.until(() -> h.server.requests("PUT /user/settings").size() == 1);
		JSONObject sms = notifications().getJSONObject("smsNotification");
		assertFalse(sms.getBoolean("enabled"));
		// With the first row removed, only 300 is left in the stored pattern.
		assertEquals("[300]", sms.getJSONArray("vibration").toString());

		// Do not disturb on, from 9:30PM to 6:45AM; silence when unlocked.
		h.clickText("Enabled");
		h.clickText("Start Time: 10:00PM");
		setTime(21, 30);
		h.clickText("End Time: 8:00AM");
		setTime(6, 45);
		ListView alerts = (ListView) h.front().findViewById(android.R.id.list);
		// A ListView creates views only for rows on screen, so the list scrolls to the end before
		// clickText can find the last row.
		alerts.setSelection(alerts.getCount() - 1);
		h.settle();
		h.clickText("Silence When Phone Is Unlocked");
		// This flag is checked at once from local settings. The do-not-disturb change below has to
		// be waited for on the server.
		assertTrue(AWSettings.getSilentWhenScreenOn(h.app));
		// Minutes print without padding, so 9:30PM and 6:45AM appear as "21:30 6:45".
		h.until(() -> dnd().equals("true 21:30 6:45"));

		// A fresh fetch shows the same on the screens.
		Object held = AWUserSettings.getNotificationSettings();
		AWUserSettings.fetchUserSettingsFromServer();
		h.until(() -> AWUserSettings.getNotificationSettings() != held);
		h.settle();
		back();
		h.click(R.id.btn_alerts);
		assertTrue(h.texts().contains("9:30PM - 6:45AM"));
		h.clickText("SMS Alerts");
		assertTrue(h.texts().contains("300ms"));
		assertFalse(((CheckBox) h.front().findViewById(R.id.settings_notifications_enabled_checkbox)).isChecked());
		// The screen made again (rotation) shows the same.
		h.front().recreate();
		h.settle();
		assertTrue(h.texts().contains("300ms"));
		assertFalse(((CheckBox) h.front().findViewById(R.id.settings_notifications_enabled_checkbox)).isChecked());
	}

	private JSONObject notifications() throws Exception {
		return h.server.snapshot(AppHarness.EMAIL).getJSONObject("settings").getJSONObject("notifications");
	}

	private String dnd() {
		try {
			JSONObject dnd = notifications().getJSONObject("doNotDisturb");
			// Gives "enabled startH:startM endH:endM". Any JSON error comes back as its text, so a
			// poll made before the settings exist returns false instead of throwing.
			return dnd.getBoolean("enabled") + " " + dnd.getInt("startHour") + ":" + dnd.getInt("startMinute") + " "
					+ dnd.getInt("endHour") + ":" + dnd.getInt("endMinute");
		} catch (Exception e) {
			return e.toString();
		}
	}

	private void back() {
		h.front().onBackPressed();
		h.settle();
	}

	private void setTime(int hour, int minute) {
		// The dialog is taken to be the latest one shown, opened by the clickText just before.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		// Pressing the positive button is what commits the time. updateTime only moves the picker.
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		h.settle();
	}

	private void fillDialog(String... values) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
		for (int i = 0; i < values.length; i++) {
			((EditText) fields.getChildAt(i)).setText(values[i]);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		h.settle();
	}
}
