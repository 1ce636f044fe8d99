/*
 * Seeds the fake server with two calendars and two calendar quick replies, signs in and opens the
 * Calendar screen. It unchooses Home, so the server's calendar setting becomes a whitelist holding
 * only work@group. Next it adds, edits and deletes quick replies and waits for the server's list.
 * Last, it refetches settings and checks that the screen shows the same choices.
 */
package com.cymenex.settings;

import android.app.AlertDialog;
import android.widget.BaseAdapter;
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

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: calendars chosen from the server's list and calendar quick replies, on the server and after a fresh fetch. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSettingsTest {
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	@Test
	public void calendarsAndRepliesChosenOnTheScreens() throws Exception {
		h = AppHarness.start();
		h.server.addCalendar(AppHarness.EMAIL, "work@group", "Work");
		h.server.addCalendar(AppHarness.EMAIL, "home@group", "Home");
		h.server.putSettings(AppHarness.EMAIL, new JSONObject("{cannedResponses:{calendar:{general:['Running late',\"Can't make it\"]}}}"));
		h.launchSignedIn(AppHarness.EMAIL);
		h.until(() -> AWUserSettings.settingsReceived && AWUserSettings.getResponsesCalendar().generalResponses.size() == 2);
		h.click(R.id.btn_calendar);
		assertTrue(h.texts().toString(), h.texts().containsAll(Arrays.asList("Running late", "Can't make it")));
		// The summary may name either calendar first, so both forms are accepted.
		assertTrue(h.texts().toString(), h.texts().contains("Work and 1 more") || h.texts().contains("Home and 1 more"));

		// Only Work stays chosen.
		h.click(R.id.enabledCalendarsLayout);
		h.clickText("Home");
		// The list redraws (as when it scrolls) before Back: Home stays unchosen.
		ListView calendars = (ListView) h.front().findViewById(android.R.id.list);
		((BaseAdapter) calendars.getAdapter()).notifyDataSetChanged();
		h.settle();
		h.front().onBackPressed();
		// optString gives an empty string while the mode is missing, so the wait keeps polling.
		h.until(() -> calendar().optString("mode").equals("whitelist"));
		assertEquals("[\"work@group\"]", calendar().getJSONArray("whitelist").toString());
		h.settle();
		assertTrue(h.texts().contains("Work"));

		// A reply added, the first edited, the second deleted.
		h.click(R.id.addQuickReplyButton);
		fill("Be right there");
		ListView list = (ListView) h.front().findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		fill("Running 5 minutes late");
		// Trace: the list starts as [Running late, Can't make it]. Adding gives [..., Be right
		// there], and editing row 0 gives [Running 5 minutes late, Can't make it, Be right there].
		// Deleting row 1 then leaves the two replies the server must hold.
		list.getChildAt(1).findViewById(R.id.quickReplyDeleteButton).performClick();
		h.settle();
		h.front().onBackPressed();
		h.until(() -> replies().equals("[\"Running 5 minutes late\",\"Be right there\"]"));

		// A fresh fetch shows the same.
		Object names = AWUserSettings.calendarFriendlyNames, held = AWUserSettings.getResponsesCalendar();
		AWUserSettings.fetchUserSettingsFromServer();
		// Both the calendar names and the replies object must be new instances before the screen
		// is reopened, so it shows fetched data.
		h.until(() -> AWUserSettings.calendarFriendlyNames != names && AWUserSettings.getResponsesCalendar() != held);
		h.settle();
		h.click(R.id.btn_calendar);
		assertTrue(h.texts().toString(), h.texts().containsAll(Arrays.asList("Work", "Running 5 minutes late", "Be right there")));
	}

	private void fill(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		h.settle();
	}

	private JSONObject calendar() {
		try {
			return h.server.snapshot(AppHarness.EMAIL).getJSONObject("settings").getJSONObject("calendar");
		} catch (Exception e) {
			// JSON errors become unchecked, so the method can be used inside the wait lambda and
			// in a plain assertion.
			throw new IllegalStateException(e);
		}
	}

	private String replies() {
		try {
			return h.server.snapshot(AppHarness.EMAIL).getJSONObject("settings").getJSONObject("cannedResponses")
					.getJSONObject("calendar").getJSONArray("general").toString();
		} catch (Exception e) {
			// An error returns its text, which never equals the expected list, so the wait keeps
			// polling.
			return e.toString();
		}
	}
}
