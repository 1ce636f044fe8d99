/*
 * Starts with no service instance and boots the app through the boot broadcast. It then checks
 * that each script action starts CymenexService with its message code. It looks up the
 * accessibility service declared for the package and calls its callbacks directly, reading the
 * watch's recorded alerts. Last, it feeds three notification-state events, the final one with
 * System.out captured.
 */
package com.cymenex.background;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import com.cymenex.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J23: the boot broadcast starts CymenexService, which links the watch. J25: the script intents
 * start the service with their codes (3009, 30010), which it leaves alone. J24: the accessibility
 * service is declared and tells the watch when it is connected or interrupted.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemStartTest {
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	/**
	 * Returns the "message" extra of the service start the broadcast caused, or 0 if the extra is
	 * absent, which the callers' asserts reject.
	 */
	private int scriptIntentCode(String action) {
		h.app.sendBroadcast(new Intent(action));
		// Idling the main looper runs the receiver, so its service start can be peeked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(h.app).peekNextStartedService();
		assertEquals(CymenexService.class.getName(), started.getComponent().getClassName());
		h.settle();
		return started.getIntExtra("message", 0);
	}

	@Test
	public void bootScriptIntentsAndAccessibility() throws Exception {
		h = AppHarness.start();
		// The instance is static; it must be null before boot and set after it.
		assertNull(CymenexService.getInstance());
		h.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		h.settle();
		assertTrue(CymenexService.getInstance() != null);
		assertTrue(h.watch.running);
		// The face's placeholder text shows that the watch face was sent after boot.
		assertTrue(h.watch.texts().contains("#{time_short}"));

		assertEquals(3009, scriptIntentCode("com.cymenex.intent.SCRIPT_DEBUG"));
		assertEquals(30010, scriptIntentCode("com.cymenex.intent.SCRIPT_SYNC"));

		// The query is limited to this package, and get(0) needs at least one match.
		List<ResolveInfo> declared = h.app.getPackageManager().queryIntentServices(
				new Intent("android.accessibilityservice.AccessibilityService").setPackage(h.app.getPackageName()), 0);
		assertEquals(ContextAccessibilityService.class.getName(), declared.get(0).serviceInfo.name);
		assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", declared.get(0).serviceInfo.permission);
		ContextAccessibilityService accessibility = Robolectric.buildService(ContextAccessibilityService.class).create().get();
		accessibility.onServiceConnected();
		accessibility.onInterrupt();
		h.settle();
		// Alerts are recorded as JSON array strings in arrival order; the interrupt alert has an
		// empty title.
		assertEquals(Arrays.asList("[{\"title\":\"Accessibility\",\"body\":\"Connected\"}]",
				"[{\"title\":\"\",\"body\":\"interrupt\"}]"), h.watch.alerts);

		// A toast carries no notification, a notification may have no content view: both pass by. A content
		// view's actions are read to the end, whatever fields they have.
		accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED));
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		Notification notification = new Notification();
		// This notification has no content view; the same event object is reused once one is set
		// below.
		event.setParcelableData(notification);
		accessibility.onAccessibilityEvent(event);
		notification.contentView = new RemoteViews(h.app.getPackageName(), android.R.layout.simple_list_item_1);
		notification.contentView.setTextViewText(android.R.id.text1, "Lunch?");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured with autoflush, and the finally block restores the real stream even
		// if the handler throws.
		System.setOut(new PrintStream(printed, true));
		try {
			accessibility.onAccessibilityEvent(event);
		} finally {
			System.setOut(out);
		}
		// The captured output is the failure message.
		assertTrue(printed.toString(), printed.toString().contains("title is: "));
	}
}
