package com.cymenex.background;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.service.notification.StatusBarNotification;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HangoutsTest {
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	/** The phone's contacts as ContactsContract reads them: one contact, Bob, with one number. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() {
			return true;
		}
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			if (uri.getPath().equals("/data") && "Bob".equals(args[0])) {
				c.addRow(new Object[] { "7" });
			} else if (uri.getPath().equals("/data/phones") && selection.endsWith("= 7")) {
				c.addRow(new Object[] { "+15550100" });
			}
			return c;
		}
		@Override public String getType(Uri uri) {
			return null;
		}
		@Override public Uri insert(Uri uri, ContentValues values) {
			return null;
		}
		@Override public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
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

	@Test
	public void hangoutsMessageOnWatch() throws Exception {
		h = AppHarness.start();
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		h.launchSignedIn(AppHarness.EMAIL);
		AWUserSettingsTypes.GeneralSettings general = AWUserSettings.getGeneralSettings();
		general.enableHangouts = true;
		AWUserSettings.setGeneralSettings(general);
		System.out.println("START\n" + h.watch.describe());
		postHangouts(h, "Bob", "hi\nsee you at 5");
		System.out.println("POSTED\n" + h.watch.describe() + h.watch.vibrations);
		WatchRunner.press(h.watch, StandInWatch.SELECT);
		h.settle();
		System.out.println("SELECT\n" + h.watch.describe());
		WatchRunner.press(h.watch, StandInWatch.DOWN);
		h.settle();
		System.out.println("DOWN\n" + h.watch.describe());
	}
}
