/*
 * Checks that settings stored on the test server before sign-in reach the app and the alerts
 * screen, and that every part uploaded through the AWUserSettings setters comes back unchanged
 * when fetched again. The test calls seven setters and waits for seven PUT requests. It records
 * the held state as text with held, fetches afresh and compares the two texts. replies builds
 * canned responses, and held flattens every part into one string so a single equality covers all
 * fields.
 */
package com.cymenex.settings;

import com.cymenex.AppHarness;
import com.cymenex.android.R;
import com.cymenex.settings.AWUserSettingsTypes.CannedResponses;
import com.cymenex.settings.AWUserSettingsTypes.NotificationSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** J3: the settings fetched at sign-in fill the screens; each part uploaded is read back the same. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSyncTest {
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	@Test
	public void settingsFetchedAtSignInAndEveryUploadedPartReadBack() throws Exception {
		h = AppHarness.start();
		h.server.addCalendar(AppHarness.EMAIL, "work@group", "Work");
		// Only general and notifications are given; the window runs 23:00 to 7:15 and wraps past
		// midnight.
		h.server.putSettings(AppHarness.EMAIL, new JSONObject("{general:{enableHangouts:true},notifications:{smsNotification:{},"
				+ "emailNotification:{},hangoutsNotification:{},calendarNotification:{},"
				+ "doNotDisturb:{enabled:true,startHour:23,startMinute:0,endHour:7,endMinute:15}}}"));
		h.launchSignedIn(AppHarness.EMAIL);
		// A reply without notifications reads do-not-disturb as disabled, so enabled being true
		// shows this reply's notifications were taken.
		h.until(() -> AWUserSettings.settingsReceived && AWUserSettings.getNotificationSettings().doNotDisturb.enabled);
		assertEquals("Work", AWUserSettings.calendarFriendlyNames.get("work@group"));
		h.click(R.id.btn_alerts);
		// The fetched window is shown in 12-hour form, 23:00 becoming 11:00PM.
		assertTrue(h.texts().toString(), h.texts().containsAll(Arrays.asList("Hangouts Alerts", "11:00PM - 7:15AM")));

		// Each of the seven parts changed as the screens change them, then fetched afresh.
		NotificationSettings alerts = new NotificationSettings(null);
		// Email alerts turned off, with a three-step vibration pattern, so the round trip carries
		// an array.
		alerts.emailSettings = new NotificationSettings.NotificationSetting(false, new Integer[] { 50, 60, 70 });
		alerts.doNotDisturb.startMinute = 45;
		AWUserSettings.setNotificationSettings(alerts);
		AWUserSettings.setResponsesSMS(replies("Yes", "Driving", "Busy"));
		// Only a general reply; with driving null, the driving and meeting lists stay empty.
		AWUserSettings.setResponsesCalendar(replies("Late", null, null));
		AWUserSettingsTypes.EmailSettings email = new AWUserSettingsTypes.EmailSettings();
		email.mode = AWUserSettingsTypes.FilterMode.Whitelist;
		email.whitelist.add("boss@example.com");
		email.labelWhiteList.add("INBOX");
		email.upButtonAction = AWUserSettingsTypes.EmailAction.Delete;
		AWUserSettings.setEmailSettings(email);
		AWUserSettingsTypes.FilterSettings calendars = new AWUserSettingsTypes.FilterSettings();
		calendars.mode = AWUserSettingsTypes.FilterMode.AllowNone;
		AWUserSettings.setCalendarSettings(calendars);
		AWUserSettings.setWeatherUnitSetting(AWUserSettingsTypes.WeatherUnit.Celsius);
		AWUserSettingsTypes.GeneralSettings general = new AWUserSettingsTypes.GeneralSettings(null);
		general.showDate = true;
		general.showPhoneBattery = true;
		AWUserSettings.setGeneralSettings(general);
		// One PUT for each setter called above: notifications, SMS replies, calendar replies,
		// email, calendars, weather unit and general make seven.
		h.until(() -> h.server.requests("PUT /user/settings").size() == 7);
		// Captured before the fetch so it holds what was uploaded.
		String uploaded = held();

		AWUserSettings.fetchUserSettingsFromServer();
		// The fetch installs a new NotificationSettings object, so a change of identity shows the
		// reply has been applied.
		h.until(() -> AWUserSettings.getNotificationSettings() != alerts);
		assertNotSame(alerts, AWUserSettings.getNotificationSettings());
		// Equal text means every field held lists survived upload and download.
		assertEquals(uploaded, held());
	}

	private static CannedResponses replies(String general, String driving, String meeting) {
		CannedResponses r = new CannedResponses();
		r.generalResponses.add(general);
		// Meeting is only added along with driving, so a null driving leaves both lists empty.
		if (driving != null) {
			r.drivingResponses.add(driving);
			r.meetingResponses.add(meeting);
		}
		return r;
	}

	/** What the app holds now, part by part. */
	private static String held() {
		NotificationSettings n = AWUserSettings.getNotificationSettings();
		AWUserSettingsTypes.EmailSettings e = AWUserSettings.getEmailSettings();
		AWUserSettingsTypes.GeneralSettings g = AWUserSettings.getGeneralSettings();
		// Fields of a part are joined with no separator and parts are split by newlines; arrays go
		// through Arrays.toString, so contents, not identity, are compared.
		StringBuilder s = new StringBuilder();
		for (NotificationSettings.NotificationSetting one : Arrays.asList(n.smsSettings, n.emailSettings, n.hangoutsSettings, n.calendarSettings)) {
			s.append(one.enabled).append(Arrays.toString(one.vibrationPattern)).append(' ');
		}
		// Do-not-disturb is flattened through its own toJson.
		s.append(n.doNotDisturb.toJson()).append('\n');
		for (CannedResponses r : Arrays.asList(AWUserSettings.getResponsesSMS(), AWUserSettings.getResponsesCalendar())) {
			s.append(r.generalResponses).append(r.drivingResponses).append(r.meetingResponses).append('\n');
		}
		s.append(e.mode).append(e.whitelist).append(e.labelWhiteList).append(e.upButtonAction).append(e.downButtonAction)
				.append(e.selectButtonAction).append('\n');
		s.append(AWUserSettings.getCalendarSettings().mode).append(AWUserSettings.getCalendarSettings().whitelist)
				.append(AWUserSettings.getWeatherUnitSetting()).append('\n');
		s.append(g.useWatchFace).append(g.usePersistentNotification).append(g.showDate).append(g.showBattery)
				.append(g.showWeekday).append(g.showPhoneBattery).append(g.enableHangouts);
		return s.toString();
	}
}
