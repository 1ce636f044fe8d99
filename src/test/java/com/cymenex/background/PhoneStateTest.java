/*
 * Signs in with the phone's stores, turns on the battery display and the persistent notification,
 * and rebuilds the watch face so the new settings take effect. It then broadcasts battery levels
 * and receives SMS, marking each one read through the SMS provider before the phone is unlocked or
 * its screen turns off. Next it toggles the watch connection and sends message 3008. Checks read
 * the watch's text and Robolectric's shadow service and notification manager.
 */
package com.cymenex.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;

import com.cymenex.AppHarness;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J22: the phone's battery at each tenth reaches the watch face; unlocking or locking the phone
 * drops SMS read meanwhile; the persistent notification follows the setting and the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateTest {
	/**
	 * This one number is both the SMS sender and the address that readOnPhone() matches, so the
	 * two must agree.
	 */
	private static final String FROM = "+15550123";
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	@Test
	public void batteryReadStatesAndNotification() throws Exception {
		h = AppHarness.start();
		h.addPhoneStores();
		h.launchSignedIn(AppHarness.EMAIL);
		AWUserSettingsTypes.GeneralSettings general = AWUserSettings.getGeneralSettings();
		general.showPhoneBattery = true;
		general.usePersistentNotification = true;
		AWUserSettings.setGeneralSettings(general);
		CymenexService service = h.service();
		// The settings changed after sign-in, so the face is rebuilt before any battery broadcast.
		service.getPebbleManager().recreateWatchface(service);
		h.settle();

		battery(50);
		assertTrue(h.watch.describe(), h.watch.texts().contains("P50%"));
		// 51 is not a tenth, so the face must keep P50%; after 60 it still reads P50% with
		// showPhoneBattery turned off on the settings object.
		battery(51);
		general.showPhoneBattery = false;
		battery(60);
		assertTrue(h.watch.describe(), h.watch.texts().contains("P50%"));

		// An SMS read on the phone leaves the watch when the phone is unlocked, or locked.
		h.receiveSms(FROM, "Lunch?", System.currentTimeMillis() / 1000 * 1000);
		assertTrue(h.watch.describe(), h.watch.texts().contains("Lunch?"));
		// The message is marked read before the unlock broadcast, so the unlock finds it already
		// read.
		readOnPhone();
		h.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		h.settle();
		// The service keeps the lock state in a static flag: USER_PRESENT sets it, SCREEN_OFF
		// clears it.
		assertTrue(CymenexService.isPhoneUnlocked);
		assertFalse(h.watch.describe(), h.watch.describe().contains("Lunch?"));
		h.receiveSms(FROM, "Dinner?", System.currentTimeMillis() / 1000 * 1000);
		readOnPhone();
		h.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		h.settle();
		assertFalse(CymenexService.isPhoneUnlocked);
		assertFalse(h.watch.describe(), h.watch.describe().contains("Dinner?"));

		// With the setting on, the service is in the foreground while the watch is connected.
		ShadowService shadow = shadowOf(service);
		// A disconnected watch takes the service out of the foreground; reconnecting must bring it
		// back with a notification.
		h.watch.setConnected(false);
		h.settle();
		assertTrue(shadow.isForegroundStopped());
		h.watch.setConnected(true);
		h.settle();
		assertFalse(shadow.isForegroundStopped());
		assertNotNull(shadow.getLastForegroundNotification());
		// Message 3008 carries the new title and text as extras.
		h.app.startService(new Intent(h.app, CymenexService.class).putExtra("message", 3008)
				.putExtra("notification_title", "Cymenex").putExtra("notification_text", "Connected"));
		h.settle();
		NotificationManager manager = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getNotification(31234584);
		// Title and text are joined with one space before the comparison.
		assertEquals("Cymenex Connected", shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
				+ shown.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private void battery(int level) {
		// A sticky broadcast stays available to receivers registered later; only EXTRA_LEVEL is
		// set, with no scale.
		h.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
		h.settle();
	}

	private void readOnPhone() {
		ContentValues read = new ContentValues();
		read.put("read", 1);
		// Sets read=1 on every inbox row whose address equals FROM.
		h.app.getContentResolver().update(Uri.parse("content://sms/inbox"), read, "address = ?", new String[] { FROM });
	}
}
