package com.cymenex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cymenex.AppHarness;
import com.cymenex.android.R;
import com.cymenex.app.ui.activities.AWActivityCymenex;
import com.cymenex.app.ui.activities.AWActivityDebug;
import com.cymenex.models.ReceivedSms;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: each button of the debug screen does what it is labelled, on the watch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	@Test
	public void debugButtons() throws Exception {
		h = AppHarness.start();
		h.addPhoneStores();
		AWActivityCymenex hub = h.launchSignedIn(AppHarness.EMAIL);
		hub.startActivity(new Intent(hub, AWActivityDebug.class));
		h.settle();
		assertTrue(h.front() instanceof AWActivityDebug);

		// Test SMS: an urgent one, with the urgent vibration.
		h.click(R.id.fake_sms_button);
		assertTrue(h.watch.describe(), h.watch.describe().contains("Test Message 1 from the phone."));
		assertEquals(Arrays.asList(2000), h.watch.vibrations.get(h.watch.vibrations.size() - 1));

		// Refresh read state: once read on the phone, the test SMS leaves the watch.
		ReceivedSms sms = (ReceivedSms) h.service().getPebbleManager().getSmsUseCase().getMessages().get(0);
		ContentValues row = new ContentValues();
		row.put("address", sms.phoneNumber);
		row.put("body", sms.getMessage());
		row.put("date_sent", sms.getTimestamp());
		row.put("read", 1);
		h.app.getContentResolver().insert(Uri.parse("content://sms/inbox"), row);
		h.click(R.id.download_button);
		assertFalse(h.watch.describe(), h.watch.describe().contains("Test Message 1"));

		h.click(R.id.press_button);
		NotificationManager manager = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification test = shadowOf(manager).getNotification("tag", 0);
		assertEquals("Notification Title", shadowOf(test).getContentTitle().toString());

		// Functional test: the watch app, left by the user, is launched again and shows the watch face.
		h.watch.exitApp(false);
		h.settle();
		h.click(R.id.pebb_button);
		assertTrue(h.watch.log.toString(), Collections.frequency(h.watch.log, "launched") > 1);
		assertTrue(h.watch.describe(), h.watch.texts().contains("#{time_short}"));
		// With the app running and a page over the watch face, the test leaves the watch face alone.
		h.click(R.id.fake_sms_button);
		assertTrue(h.watch.describe(), h.watch.describe().contains("Test Message 2 from the phone."));
		h.click(R.id.pebb_button);
		assertEquals(h.watch.describe(), 1, h.watch.stack.size());
		assertTrue(h.watch.describe(), h.watch.texts().contains("#{time_short}"));

		int syncs = h.server.requests("GET /sync").size();
		h.click(R.id.sync_use_cases_button);
		h.until(() -> h.server.requests("GET /sync").size() > syncs);
	}
}
