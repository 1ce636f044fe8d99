package com.cymenex.pebble_app;

import android.content.Intent;
import android.telephony.SmsManager;

import com.cymenex.AppHarness;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;
import com.cymenex.standin.StandInWatch;
import com.cymenex.standin.WatchRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J13: an SMS arriving (SMS_RECEIVED → SmsReceiver → 3005 → SMSUseCase) shows on the watch with the
 * alert settings' vibration, as a page that opens on the phone, marks read or quick-replies by SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsOnWatchTest {
	private static final String FROM = "+15550123";
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	@Test
	public void smsNotificationPageAndQuickReply() throws Exception {
		h = AppHarness.start();
		h.addPhoneStores();
		// A reply the user has had on the server since before this sign-in.
		h.server.putSettings(AppHarness.EMAIL, new JSONObject("{cannedResponses:{sms:{general:['At the gym']}}}"));
		h.launchSignedIn(AppHarness.EMAIL);
		h.until(() -> AWUserSettings.getResponsesSMS().generalResponses.contains("At the gym"));
		AWUserSettingsTypes.NotificationSettings alerts = AWUserSettings.getNotificationSettings();
		alerts.smsSettings = new AWUserSettingsTypes.NotificationSettings.NotificationSetting(true, new Integer[] { 300, 100, 300 });
		AWUserSettings.setNotificationSettings(alerts);

		// Sent five minutes ago: the page's header tells its age in minutes.
		h.receiveSms(FROM, "Running late", (System.currentTimeMillis() - 5 * 60000) / 1000 * 1000);
		assertEquals(Arrays.asList(300, 100, 300), last(h.watch.vibrations));
		assertTrue(h.watch.describe(), h.watch.texts().containsAll(Arrays.asList("5 mins ago", FROM, "Running late")));

		// Quick reply: overlay, reply, the user's own replies from the server beside the taxonomy's, then
		// "OK" from the taxonomy, confirmation, send.
		press(StandInWatch.SELECT);
		press(StandInWatch.DOWN);
		assertTrue(h.watch.texts().contains("SMS to " + FROM));
		selectRow("SHORTCUTS");
		assertTrue(h.watch.describe(), h.watch.texts().contains("At the gym"));
		press(StandInWatch.BACK);
		selectRow("OK");
		assertEquals(Arrays.asList("To " + FROM, "OK"), h.watch.texts());
		press(StandInWatch.SELECT);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(FROM, sms.getDestinationAddress());
		assertEquals("OK", sms.getText());
		// Replied means read: the page closes and no SMS card is left on the watch face.
		assertFalse(h.watch.describe(), h.watch.describe().contains("Running late"));

		// In do-not-disturb time a new SMS makes a card, but neither vibration nor page.
		Calendar now = Calendar.getInstance();
		alerts.doNotDisturb.enabled = true;
		alerts.doNotDisturb.startHour = (now.get(Calendar.HOUR_OF_DAY) + 23) % 24;
		alerts.doNotDisturb.endHour = (now.get(Calendar.HOUR_OF_DAY) + 1) % 24;
		alerts.doNotDisturb.startMinute = alerts.doNotDisturb.endMinute = now.get(Calendar.MINUTE);
		int vibrations = h.watch.vibrations.size();
		h.receiveSms(FROM, "Call me", System.currentTimeMillis() / 1000 * 1000);
		assertEquals(vibrations, h.watch.vibrations.size());
		assertEquals(1, h.watch.stack.size());
		assertTrue(h.watch.describe(), h.watch.texts().contains("Call me"));

		// From the card: open on the phone (the page stays unread), then mark read (the card goes).
		h.watch.selectPage(0);
		h.settle();
		press(StandInWatch.SELECT);
		press(StandInWatch.UP);
		Intent compose = shadowOf(h.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, compose.getAction());
		assertEquals("smsto:" + FROM, compose.getDataString());
		assertTrue(h.watch.describe(), h.watch.texts().contains("Call me"));
		h.watch.selectPage(0);
		h.settle();
		press(StandInWatch.SELECT);
		press(StandInWatch.SELECT);
		assertFalse(h.watch.describe(), h.watch.describe().contains("Call me"));
	}

	private static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}

	private void press(int button) {
		h.watch.press(button);
		h.settle();
	}

	private void selectRow(String title) {
		h.watch.selectRow(WatchRunner.row(h.watch, title));
		h.settle();
	}
}
