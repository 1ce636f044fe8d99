package com.cymenex.pebble_app;

import com.cymenex.AppHarness;
import com.cymenex.app.ui.ContactsHelper;
import com.cymenex.settings.AWSettings;
import com.cymenex.standin.StandInWatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J12: CymenexService finds the watch, launches the watch app and puts up the watch face; PebbleIO
 * keeps the link through resend requests, desyncs and an out-of-date watch app.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	@Test
	public void watchFaceAndLinkRecovery() throws Exception {
		h = AppHarness.start();
		AWSettings.SMSSettings sms = new AWSettings.SMSSettings();
		ContactsHelper.AWContact bob = new ContactsHelper.AWContact();
		bob.setDisplayName("Bob");
		bob.setPhoneNumber("+15550100");
		sms.quickContacts.add(bob);
		AWSettings.setSmsSettings(h.app, sms);
		h.launchSignedIn(AppHarness.EMAIL);

		h.until(() -> h.watch.texts().contains("Send message to Bob"));
		assertTrue(h.watch.texts().containsAll(Arrays.asList("#{time_short}", "#{battery}")));
		assertEquals(1, launches());
		assertEquals(120, h.watch.heartbeatSettings[0]);
		h.watch.heartbeat();
		h.settle();
		assertEquals(0, h.watch.unacked());

		// The watch asks for its window again: the phone sends it in its place.
		int id = h.watch.top().id;
		h.watch.requestResend();
		h.settle();
		assertTrue(h.watch.log.toString(), last().startsWith("replace " + id + " by window"));
		assertTrue(h.watch.texts().contains("Send message to Bob"));

		// A desync of a known reason restarts the watch app and rebuilds the face; an unknown one is ignored.
		h.watch.desync(StandInWatch.OUT_OF_ORDER_PACKET);
		h.settle();
		assertEquals(2, launches());
		assertTrue(h.watch.describe(), h.watch.texts().contains("Send message to Bob"));
		h.watch.desync(7);
		h.settle();
		assertEquals(2, launches());
		assertTrue(h.watch.running);

		// A watch app older than the minimum is told to update instead of getting a face.
		h.watch.appVersion = 15;
		h.watch.desync(StandInWatch.INVALID_MESSAGE_TOKEN);
		h.settle();
		assertEquals(3, launches());
		assertTrue(h.watch.log.toString(), h.watch.mustUpdate);
		assertEquals(15, AWSettings.getCurrentPebbleAppVersion(h.app));
	}

	private int launches() {
		return Collections.frequency(h.watch.log, "launched");
	}

	private String last() {
		return h.watch.log.get(h.watch.log.size() - 1);
	}
}
