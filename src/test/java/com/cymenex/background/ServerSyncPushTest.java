package com.cymenex.background;

import android.content.Intent;

import com.cymenex.AppHarness;
import com.cymenex.settings.AWSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J20: GET /sync at the service's start and on message 3003 brings the server's content to the
 * watch; the GCM registration id reaches PUT /user; a push reaches the watch through 3004, content
 * that does not parse is dropped, and a required version makes the app and the watch ask for an
 * update instead of showing the content.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncPushTest {
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	private static JSONObject event(String title) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		return new JSONObject().put("title", title).put("startTime", now + 600).put("endTime", now + 2400);
	}

	private void serverHas(String title) throws Exception {
		h.server.clearUseCases(AppHarness.EMAIL);
		h.server.queueUseCase(AppHarness.EMAIL, "CalendarUseCase", event(title));
	}

	/** A push as the push service delivers it: an ordered broadcast to the app's receiver. */
	private void push(String content) {
		h.app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(h.app.getPackageName())
				.setPackage(h.app.getPackageName()).putExtra("message", content), null);
		h.settle();
	}

	@Test
	public void syncAndPushBringContentToWatch() throws Exception {
		h = AppHarness.start();
		serverHas("Standup");
		h.launchSignedIn(AppHarness.EMAIL);
		h.until(() -> h.watch.texts().contains("Standup"));
		assertEquals(1, h.server.requests("GET /sync").size());
		assertTrue(new JSONObject(h.server.requests("PUT /user").get(0)).getString("androidRegistrationId").startsWith("APA91"));

		serverHas("Review");
		h.app.startService(new Intent(h.app, CymenexService.class).putExtra("message", 3003));
		h.until(() -> h.watch.texts().contains("Review"));

		serverHas("Lunch");
		push(h.server.syncContent(AppHarness.EMAIL));
		assertTrue(h.watch.texts().contains("Lunch"));
		assertEquals(2, h.server.requests("GET /sync").size());

		push("not json");
		assertTrue(h.watch.texts().contains("Lunch"));

		h.server.setRequiredVersion(2, "2.0");
		serverHas("Retro");
		push(h.server.syncContent(AppHarness.EMAIL));
		assertTrue(h.watch.mustUpdate);
		assertFalse(h.watch.texts().contains("Retro"));
		assertTrue(AWSettings.getAndroidAppNeedsUpdate());
		h.close();
		h.launch();
		assertEquals("Android App Update Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
