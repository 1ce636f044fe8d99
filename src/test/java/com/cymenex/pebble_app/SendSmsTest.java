/*
 * Saves SMS settings with two favourite contacts and one long quick message, signs in, then uses
 * the Send SMS card three times. The first send is a built-in shortcut that goes at once. The
 * second is a message with a blank, confirmed on a review page. The third is the stored long
 * message, sent in parts. Robolectric's shadow SmsManager records the last single-part and the
 * last multipart send separately, so each case reads the matching record.
 */
package com.cymenex.pebble_app;

import android.telephony.SmsManager;

import com.cymenex.AppHarness;
import com.cymenex.app.ui.ContactsHelper;
import com.cymenex.settings.AWSettings;
import com.cymenex.standin.StandInWatch;
import com.cymenex.standin.WatchRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14: the Send SMS card → a favourite contact → a quick message → the SMS goes to that contact. */
@RunWith(RobolectricTestRunner.class)
public class SendSmsTest {
	/**
	 * This text is well over 160 characters, the limit of one plain GSM SMS, so sending it whole
	 * needs a multipart send.
	 */
	private static final String LONG = "Sorry, I'm stuck in traffic on the bridge and nothing is moving at all. I will be at least "
			+ "forty minutes late, so please start dinner without me and keep a plate warm. I'll call when I'm close.";
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	@Test
	public void quickMessageToFavourite() throws Exception {
		h = AppHarness.start();
		AWSettings.SMSSettings sms = new AWSettings.SMSSettings();
		sms.quickContacts.add(contact("Bob", "+15550100"));
		sms.quickContacts.add(contact("Carol", "+15550111"));
		sms.quickMessages.add(LONG);
		AWSettings.setSmsSettings(h.app, sms);
		h.launchSignedIn(AppHarness.EMAIL);
		// Waits for the card, so the first selectPage does not run before the watch face is up.
		h.until(() -> h.watch.texts().contains("Send a quick message"));

		// A message of the user's own (SHORTCUTS) goes at once.
		h.watch.selectPage(0);
		h.settle();
		// The list page is a "Favorites" header, then the quick contacts in the order they were
		// added.
		assertEquals(Arrays.asList("Favorites", "Bob", "Carol"), h.watch.texts());
		selectRow("Carol");
		assertTrue(h.watch.texts().contains("SMS to Carol"));
		selectRow("SHORTCUTS");
		selectRow("I'm on my way");
		assertSent("+15550111", "I'm on my way");
		// After each of the first two sends the stack must be back to the face alone.
		assertEquals(h.watch.describe(), 1, h.watch.stack.size());

		// A message with a blank to fill asks for it, then shows the whole text to confirm.
		h.watch.selectPage(0);
		h.settle();
		selectRow("Bob");
		selectRow("I'll be there in ...");
		selectRow("10 minutes");
		assertEquals(Arrays.asList("To Bob", "I'll be there in 10 minutes"), h.watch.texts());
		h.watch.press(StandInWatch.SELECT);
		h.settle();
		assertSent("+15550100", "I'll be there in 10 minutes");
		assertEquals(h.watch.describe(), 1, h.watch.stack.size());

		// A message longer than one SMS goes whole, in parts.
		h.watch.selectPage(0);
		h.settle();
		selectRow("Bob");
		selectRow("SHORTCUTS");
		// The stored long message is picked by its position in the SHORTCUTS list, not by its
		// title.
		h.watch.selectRow(3);
		h.settle();
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("+15550100", sent.getDestinationAddress());
		assertTrue(sent.getParts().size() > 1);
		// Joined with no separator, the parts must rebuild the text exactly, with no characters
		// added or lost at the splits.
		assertEquals(LONG, String.join("", sent.getParts()));
	}

	private static ContactsHelper.AWContact contact(String name, String number) {
		ContactsHelper.AWContact c = new ContactsHelper.AWContact();
		c.setDisplayName(name);
		c.setPhoneNumber(number);
		return c;
	}

	private static void assertSent(String to, String text) {
		// This record only sees single-part sends, so a multipart send would leave it unchanged.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(to, sms.getDestinationAddress());
		assertEquals(text, sms.getText());
	}

	private void selectRow(String title) {
		// WatchRunner.row turns the title into the row index on the top window.
		h.watch.selectRow(WatchRunner.row(h.watch, title));
		h.settle();
	}
}
