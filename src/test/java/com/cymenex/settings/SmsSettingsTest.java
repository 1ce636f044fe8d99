package com.cymenex.settings;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.cymenex.AppHarness;
import com.cymenex.android.R;
import com.cymenex.models.Taxonomy;
import com.cymenex.standin.WatchRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5: the SMS screens from the hub: quick messages and favourites on the watch, replies and Help Us Improve on the server. */
@RunWith(RobolectricTestRunner.class)
public class SmsSettingsTest {
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	@Test
	public void smsSettingsReachWatchAndServer() throws Exception {
		h = AppHarness.start();
		h.addPhoneStores();
		// Contact ids are given explicitly so the favourite's id can be checked against 11 below.
		addContact(11, "Bob", "+15550100");
		addContact(12, "Carol", "+15550111");
		ContentValues sms = new ContentValues();
		sms.put("address", "+15550100");
		sms.put("body", "See you at 6?");
		sms.put("date", System.currentTimeMillis());
		// The one inbox message, later uploaded by Help Us Improve.
		h.app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		h.server.putSettings(AppHarness.EMAIL, new JSONObject("{cannedResponses:{sms:{driving:['I am driving'],meeting:['In a meeting'],general:['Yes','No']}}}"));
		h.launchSignedIn(AppHarness.EMAIL);
		// A non-empty driving list shows the server's replies have been read.
		h.until(() -> AWUserSettings.settingsReceived && !AWUserSettings.getResponsesSMS().drivingResponses.isEmpty());
		h.click(R.id.btn_sms);
		assertTrue(h.texts().containsAll(Arrays.asList("Outbound Messages", "Replies", "Help Us Improve!")));

		// Quick messages: one added, one edited, one deleted; Carol no longer a favourite.
		h.clickText("Outbound Messages");
		// Two favourites, Bob first, summarised in one line.
		assertTrue(h.texts().contains("Bob and 1 more"));
		// The favourites carry their contacts' ids, not their phone rows' ids.
		assertEquals(11, AWSettings.getSmsSettings(h.app).quickContacts.get(0).getContactID());
		h.click(R.id.addQuickReplyButton);
		fill("Running late");
		ListView list = (ListView) h.front().findViewById(android.R.id.list);
		// Clicking the first row opens its edit dialog, which the next fill answers.
		list.performItemClick(list.getChildAt(0), 0, 0);
		fill("On my way!");
		list.getChildAt(1).findViewById(R.id.quickReplyDeleteButton).performClick();
		h.settle();
		h.click(R.id.smsFavoritesLayout);
		h.clickText("Carol");
		h.front().onBackPressed();
		h.settle();
		assertTrue(h.texts().contains("Bob"));
		h.front().onBackPressed();
		h.settle();
		// Bob appearing as a message target shows the edits have reached the watch.
		h.until(() -> h.watch.texts().contains("Send message to Bob"));
		h.watch.selectPage(0);
		h.settle();
		selectRow("SHORTCUTS");
		assertTrue(h.watch.texts().containsAll(Arrays.asList("On my way!", "How is your day going?", "Running late")));
		// The deleted quick message must no longer be offered.
		assertFalse(h.watch.texts().contains("When will you be home?"));

		// Every quick message deleted: the messages offered on the watch keep no SHORTCUTS folder.
		h.clickText("Outbound Messages");
		list = (ListView) h.front().findViewById(android.R.id.list);
		// Always deletes the top row; three passes remove the three quick messages left after the
		// edits above.
		for (int i = 0; i < 3; i++) {
			list.getChildAt(0).findViewById(R.id.quickReplyDeleteButton).performClick();
			h.settle();
		}
		h.front().onBackPressed();
		h.settle();
		// Checked on the phone's message taxonomy rather than on the watch screen.
		for (Taxonomy.Node folder : Taxonomy.getTaxonomy(h.app).getRootMessages().getChildren()) {
			assertNotEquals("SHORTCUTS", folder.getDisplay());
		}

		// Replies: driving and meeting edited, a general reply added and one deleted.
		h.clickText("Replies");
		h.clickText("I am driving");
		fill("Driving, will call back");
		h.clickText("In a meeting");
		fill("Meeting, text later");
		h.click(R.id.addQuickReplyButton);
		fill("Maybe");
		list = (ListView) h.front().findViewById(android.R.id.list);
		// With Yes, No and Maybe listed, the second row is No, leaving Yes and Maybe.
		list.getChildAt(1).findViewById(R.id.quickReplyDeleteButton).performClick();
		h.settle();
		h.front().onBackPressed();
		// Leaving the screen sends the replies; waiting on general also covers driving and
		// meeting, which are read from the same snapshot.
		h.until(() -> sms().optJSONArray("general").toString().equals("[\"Yes\",\"Maybe\"]"));
		assertEquals("[\"Driving, will call back\"] [\"Meeting, text later\"] [\"Yes\",\"Maybe\"]",
				sms().get("driving") + " " + sms().get("meeting") + " " + sms().get("general"));

		// Help Us Improve: on uploads the phone's SMS, off deletes them on the server.
		h.settle();
		h.clickText("Help Us Improve!");
		// The first tap turns sharing on.
		h.click(R.id.share_sms_cell);
		// The single seeded message arrives on the server.
		h.until(() -> stored().length() == 1);
		assertEquals("See you at 6?", stored().getJSONObject(0).getString("msg"));
		assertTrue(AWSettings.getHasChosenToShareSMS(h.app));
		// The second tap turns sharing off, which must send exactly one DELETE.
		h.click(R.id.share_sms_cell);
		h.until(() -> h.server.requests("DELETE /user/sms").size() == 1);
		assertEquals(0, stored().length());
	}

	/**
	 * Inserts a phone data row that carries the contact id, name and number.
	 */
	private void addContact(long id, String name, String number) {
		ContentValues row = new ContentValues();
		row.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
		row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
		row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		h.app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
	}

	/**
	 * Sets the text of the latest dialog's EditText and confirms with OK.
	 */
	private void fill(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		h.settle();
	}

	private void selectRow(String title) {
		// Looks the title up in the first section of the watch's top menu, then selects that row.
		h.watch.selectRow(WatchRunner.row(h.watch, title));
		h.settle();
	}

	private JSONObject sms() {
		try {
			return h.server.snapshot(AppHarness.EMAIL).getJSONObject("settings").getJSONObject("cannedResponses").getJSONObject("sms");
		} catch (Exception e) {
			// Checked JSON errors become unchecked so the method can be used inside until lambdas.
			throw new IllegalStateException(e);
		}
	}

	private JSONArray stored() {
		try {
			return h.server.snapshot(AppHarness.EMAIL).getJSONArray("sms");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
