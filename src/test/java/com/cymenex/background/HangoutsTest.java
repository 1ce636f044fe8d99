package com.cymenex.background;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;

import com.cymenex.AppHarness;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;
import com.cymenex.standin.StandInWatch;
import com.cymenex.standin.WatchRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J15: a Hangouts notification on the phone reaches the watch as a notification and a card, which
 * open the message on the phone, mark it read or answer it by SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class HangoutsTest {
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	/** The phone's stores, with one contact: Bob. */
	static void addBob(AppHarness h) {
		h.addPhoneStores();
		ContentValues row = new ContentValues();
		row.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 7);
		row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Bob");
		row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+15550100");
		h.app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
	}

	/** Posts a Hangouts notification to the app's notification listener, as Android does. */
	static void postHangouts(AppHarness h, String sender, String text) {
		Notification n = new Notification.Builder(h.app).setContentTitle(sender).setContentText(text)
				.setSmallIcon(android.R.drawable.sym_def_app_icon).setWhen(System.currentTimeMillis())
				.setContentIntent(PendingIntent.getActivity(h.app, 1, new Intent("talk.OPEN"), 0))
				.setDeleteIntent(PendingIntent.getBroadcast(h.app, 2, new Intent("talk.READ"), 0)).build();
		Robolectric.buildService(CymenexNotificationListenerService.class).create().get().onNotificationPosted(
				new StatusBarNotification("com.google.android.talk", "com.google.android.talk", 1, null, 0, 0, 0, n,
						Process.myUserHandle(), n.when));
		h.settle();
	}

	private void press(int... buttons) {
		for (int b : buttons) {
			WatchRunner.press(h.watch, b);
			h.settle();
		}
	}

	@Test
	public void hangoutsMessageReachesWatchAndIsAnswered() throws Exception {
		h = AppHarness.start();
		addBob(h);
		h.launchSignedIn(AppHarness.EMAIL);
		List<String> face = h.watch.texts();

		// Hangouts is off until the user enables it in the general settings.
		postHangouts(h, "Bob", "hello");
		assertEquals(face, h.watch.texts());
		AWUserSettingsTypes.GeneralSettings general = AWUserSettings.getGeneralSettings();
		general.enableHangouts = true;
		AWUserSettings.setGeneralSettings(general);

		// Only the last line of the notification's text is the new message.
		postHangouts(h, "Bob", "hi\nsee you at 5");
		assertEquals(Arrays.asList("1/1", "just now", "Bob", "see you at 5"), h.watch.texts());
		assertEquals(1, h.watch.vibrations.size());
		shadowOf(h.app).clearNextStartedActivities();
		press(StandInWatch.SELECT, StandInWatch.UP);
		assertEquals("talk.OPEN", shadowOf(h.app).getNextStartedActivity().getAction());
		assertTrue(h.watch.texts().contains("see you at 5"));

		h.watch.selectPage(0);
		h.settle();
		press(StandInWatch.SELECT, StandInWatch.SELECT);
		assertTrue(sent("talk.READ"));
		assertEquals(face, h.watch.texts());

		postHangouts(h, "Bob", "lunch?");
		press(StandInWatch.SELECT, StandInWatch.DOWN);
		assertEquals(Arrays.asList("SMS to Bob", "Yes"), h.watch.texts().subList(0, 2));
		h.watch.selectRow(0);
		h.settle();
		press(StandInWatch.SELECT);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+15550100", sms.getDestinationAddress());
		assertEquals("Yes", sms.getText());
		assertEquals(face, h.watch.texts());

		// Unlocking the phone clears what is left: the user reads it there.
		postHangouts(h, "Bob", "ok?");
		press(StandInWatch.BACK);
		assertTrue(h.watch.texts().contains("ok?"));
		h.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		h.settle();
		assertEquals(face, h.watch.texts());
	}

	private boolean sent(String action) {
		for (Intent i : shadowOf(h.app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}
}
