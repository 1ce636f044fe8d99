/*
 * Checks two settings rules: when the do-not-disturb window counts as active for the current
 * minute, and how parseSettingsJSON, reached by reflection, fills the held settings from replies
 * that lack parts. The quiet helper turns minute-of-day values into a fresh DoNotDisturb and asks
 * it. The second test first sets held values by hand. It then parses two replies in turn, the
 * second made by editing the first.
 */
package com.cymenex.settings;

import com.cymenex.settings.AWUserSettingsTypes.FilterMode;
import com.cymenex.settings.AWUserSettingsTypes.NotificationSettings;
import com.cymenex.settings.AWUserSettingsTypes.WeatherUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules of the do-not-disturb window and of reading a settings reply that lacks parts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

	/**
	 * Splits minutes since midnight into hour and minute, e.g. 1395 gives 23:15.
	 */
	private static boolean quiet(int startMinutes, int endMinutes, boolean enabled) {
		NotificationSettings.DoNotDisturb dnd = new NotificationSettings.DoNotDisturb(null);
		dnd.startHour = startMinutes / 60;
		dnd.startMinute = startMinutes % 60;
		dnd.endHour = endMinutes / 60;
		dnd.endMinute = endMinutes % 60;
		dnd.enabled = enabled;
		return dnd.isInDoNotDisturbMode();
	}

	@Test
	public void doNotDisturbStartsInclusiveEndsExclusiveAndWrapsPastMidnight() {
		Calendar now = Calendar.getInstance();
		// cur is the minute of the day now, e.g. 14:30 gives 870; each case sets the window
		// relative to it, so the outcome does not depend on when the test runs.
		int cur = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		assertTrue(quiet(cur, cur + 1, true));
		// The end minute itself is outside the window, while the start minute at the line above is
		// inside.
		assertFalse(quiet(cur - 1, cur, true));
		// A disabled window is not quiet even when now falls inside it.
		assertFalse(quiet(cur, cur + 1, false));
		// Start equal to end is an empty window, not a whole day.
		assertFalse(quiet(cur, cur, true));
		// A start after the end runs through midnight: all day but [end, start).
		assertTrue(quiet(cur + 2, cur + 1, true));
		// Start cur+1 and end cur leave only [cur, cur+1) outside, so now is not quiet.
		assertFalse(quiet(cur + 1, cur, true));
	}

	@Test
	public void settingsReplyFallsBackPartByPart() throws Exception {
		Method parse = AWUserSettings.class.getDeclaredMethod("parseSettingsJSON", JSONObject.class);
		parse.setAccessible(true);
		// Changed in place: the setters would upload.
		AWUserSettings.getNotificationSettings().doNotDisturb.enabled = true;
		AWUserSettings.getGeneralSettings().useWatchFace = false;

		// No "general" or "notifications": defaults. Absent lists are empty, unknown modes the defaults.
		JSONObject reply = new JSONObject()
				.put("cannedResponses", new JSONObject().put("sms", new JSONObject().put("general", new JSONArray().put("Yes"))).put("calendar", new JSONObject()))
				.put("email", new JSONObject().put("mode", "whitelist").put("quickActions", new JSONObject().put("up", "")))
				.put("calendar", new JSONObject().put("mode", "bogus"))
				.put("temperature", new JSONObject().put("mode", "K"));
		// A null target works because the method is static.
		parse.invoke(null, reply);
		assertFalse(AWUserSettings.getNotificationSettings().doNotDisturb.enabled);
		assertTrue(AWUserSettings.getGeneralSettings().useWatchFace);
		assertEquals(Collections.singletonList("Yes"), AWUserSettings.getResponsesSMS().generalResponses);
		// The sms part has no driving list, which reads as empty.
		assertTrue(AWUserSettings.getResponsesSMS().drivingResponses.isEmpty());
		assertEquals(FilterMode.Whitelist, AWUserSettings.getEmailSettings().mode);
		assertTrue(AWUserSettings.getEmailSettings().whitelist.isEmpty());
		// An empty up action string falls back to Star.
		assertEquals(AWUserSettingsTypes.EmailAction.Star, AWUserSettings.getEmailSettings().upButtonAction);
		assertEquals(FilterMode.AllowAll, AWUserSettings.getCalendarSettings().mode);
		// K is no known unit, so Celsius results.
		assertEquals(WeatherUnit.Celsius, AWUserSettings.getWeatherUnitSetting());

		// A reply lacking a required part is an error: parts read before it are taken, the later ones keep what was held.
		reply.remove("email");
		// The same reply object is edited, so now only email is missing, and the general replies
		// and temperature differ from what is held.
		reply.getJSONObject("cannedResponses").getJSONObject("sms").put("general", new JSONArray().put("No").put("Later"));
		reply.put("temperature", new JSONObject().put("mode", "F"));
		// The invoke returns normally, so the missing part's error does not escape the method.
		parse.invoke(null, reply);
		assertEquals(Arrays.asList("No", "Later"), AWUserSettings.getResponsesSMS().generalResponses);
		assertEquals(FilterMode.Whitelist, AWUserSettings.getEmailSettings().mode);
		// Temperature is read after email and so keeps Celsius, though this reply says F.
		assertEquals(WeatherUnit.Celsius, AWUserSettings.getWeatherUnitSetting());
	}
}
