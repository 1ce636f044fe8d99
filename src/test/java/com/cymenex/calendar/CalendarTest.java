package com.cymenex.calendar;

import android.content.ContentValues;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import com.cymenex.AppHarness;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.background.ServerSyncEvent;
import com.cymenex.models.CalendarUseCase;
import com.cymenex.models.ServerSyncData;
import com.cymenex.pebble_app.NotificationsController;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.standin.StandInWatch;
import com.cymenex.standin.WatchRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17: calendar use cases and notifications from GET /sync reach the watch; the quick reply goes
 * to the first attendee by SMS when the contacts know a number, else by POST /user/email.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) {
			h.stop();
		}
	}

	static JSONObject event(String title, long start, String attendee) throws Exception {
		return new JSONObject().put("title", title).put("startTime", start).put("endTime", start + 3600)
				.put("attendees", new JSONArray().put(attendee))
				.put("cannedResponses", new JSONArray().put("On my way").put("Running late"));
	}

	@Test
	public void syncShowsCalendarCardAndNotificationAndRepliesGoOut() throws Exception {
		h = AppHarness.start();
		// The phone's contacts know Bob by his e-mail, with a mobile number.
		h.addPhoneStores();
		ContentValues bob = new ContentValues();
		bob.put(ContactsContract.Data.CONTACT_ID, 7);
		bob.put(ContactsContract.Data.DISPLAY_NAME, "Bob");
		bob.put(ContactsContract.CommonDataKinds.Email.ADDRESS, "bob@example.com");
		h.app.getContentResolver().insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, bob);
		bob.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+15550100");
		h.app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, bob);
		long now = System.currentTimeMillis() / 1000;
		h.server.queueUseCase(AppHarness.EMAIL, "CalendarUseCase", event("Design review", now + 600, "bob@example.com"));
		h.server.queueNotification(AppHarness.EMAIL, "CalendarNotification", event("Lunch", now + 300, "carol@example.com"));
		h.launchSignedIn(AppHarness.EMAIL);

		// The notification page is on top of the watch face with its card.
		assertTrue(h.watch.describe(), h.watch.texts().contains("Lunch"));
		assertTrue(h.watch.describe(), h.watch.stack.get(0).texts().contains("Design review"));

		// Carol is not in the contacts: the reply goes out as an e-mail through the server.
		WatchRunner.press(h.watch, StandInWatch.SELECT);
		assertTrue(h.watch.describe(), h.watch.texts().contains("Email to carol@example.com"));
		h.watch.selectRow(1);
		h.until(() -> h.server.requests("POST /user/email").size() == 1);
		JSONObject mail = h.server.snapshot(AppHarness.EMAIL).getJSONArray("emails").getJSONObject(0);
		assertEquals("carol@example.com", mail.getString("to"));
		assertEquals("Regarding Lunch", mail.getString("subject"));
		assertTrue(mail.getString("body").startsWith("Running late"));

		// Bob is: selecting his meeting's card offers an SMS to him.
		WatchRunner.settle(h.watch);
		while (h.watch.stack.size() > 1) {
			WatchRunner.press(h.watch, StandInWatch.BACK);
		}
		h.watch.selectPage(0);
		WatchRunner.settle(h.watch);
		assertTrue(h.watch.describe(), h.watch.texts().contains("SMS to Bob"));
		h.watch.selectRow(0);
		h.settle();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+15550100", sms.getDestinationAddress());
		assertEquals("On my way", sms.getText());

		// A card leaves the watch face at its event's expiration time, set well after the sync can bring it.
		long expiry = System.currentTimeMillis() / 1000 + 8;
		h.server.queueUseCase(AppHarness.EMAIL, "CalendarUseCase", event("Standup", expiry - 600, "bob@example.com").put("expirationTimestamp", expiry));
		h.service().queueEventChain(new ServerSyncEvent());
		h.until(() -> h.watch.stack.get(0).allTexts().contains("Standup") || System.currentTimeMillis() >= expiry * 1000);
		assertTrue("the sync took longer than the card's 8 s: " + h.watch.describe(), h.watch.stack.get(0).allTexts().contains("Standup"));
		h.until(() -> !h.watch.stack.get(0).allTexts().contains("Standup"));
		assertTrue(System.currentTimeMillis() >= expiry * 1000);
		assertTrue(h.watch.describe(), h.watch.stack.get(0).texts().contains("Design review"));

		// A later sync's notification is kept once as use cases change: with two SMS, three in all.
		h.server.queueNotification(AppHarness.EMAIL, "CalendarNotification", event("Retro", now + 900, "carol@example.com"));
		h.service().queueEventChain(new ServerSyncEvent());
		h.until(() -> h.watch.texts().contains("Retro"));
		h.receiveSms("+15550123", "Running late", System.currentTimeMillis());
		h.receiveSms("+15550123", "Call me", System.currentTimeMillis());
		assertEquals(3, h.service().getPebbleManager().getNotifications().size());

		// They expire while the reply screen of one is open: both leave, the watch face stays.
		WatchRunner.press(h.watch, StandInWatch.SELECT);
		WatchRunner.press(h.watch, StandInWatch.DOWN);
		assertTrue(h.watch.describe(), h.watch.texts().contains("SMS to +15550123"));
		((NotificationsController) ControllerStack.getFirstControllerOfType(NotificationsController.class)).onTimeout(h.app);
		WatchRunner.settle(h.watch);
		assertEquals(h.watch.describe(), 1, h.watch.stack.size());
	}

	@Test
	public void eventRulesOfTheSyncReply() throws Exception {
		AWUserSettings.getResponsesCalendar().generalResponses.add("Be right there");
		long now = System.currentTimeMillis() / 1000;
		JSONObject noReplies = event("Retro", now, "bob@example.com");
		noReplies.remove("cannedResponses");
		JSONArray useCases = new JSONArray()
				.put(new JSONObject().put("type", "CalendarUseCase").put("metadata", event("Design review", now, "bob@example.com").put("expirationTimestamp", now - 1)))
				.put(new JSONObject().put("type", "CalendarUseCase").put("metadata", event("x", now, "bob@example.com").put("title", null)))
				.put(new JSONObject().put("type", "CalendarUseCase").put("metadata", noReplies));
		ServerSyncData data = new ServerSyncData(RuntimeEnvironment.getApplication(), new JSONObject().put("useCases", useCases).toString());

		// Expired on arrival and untitled entries are dropped; without replies the settings' calendar replies are offered.
		assertEquals(1, data.getUseCases().size());
		CalendarUseCase retro = (CalendarUseCase) data.getUseCases().get(0);
		assertEquals("Be right there", retro.getEvent().getCannedResponses().get(0));
		assertEquals(now + 3600, retro.getEvent().getExpirationTimestamp());
	}
}
