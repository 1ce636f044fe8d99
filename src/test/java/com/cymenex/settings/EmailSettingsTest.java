package com.cymenex.settings;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cymenex.AppHarness;
import com.cymenex.android.R;
import com.cymenex.background.AbstractMailListener;
import com.cymenex.settings.EmailAccountSettings.EmailFilter.EmailWhiteListMode;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7: the hub's e-mail screens: accounts with their status, adding Gmail, IMAP and Outlook accounts,
 * Verify Account, removing an account, the quick actions, and the Gmail label filter with its label list.
 * GreenMail plays the IMAP server, and Gmail's mailbox (any login taken, so the token passes) behind the
 * Gmail stand-in, whose self-signed TLS needs the JDK's TLS, trusting all, in place of Robolectric's Conscrypt.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EmailSettingsTest {
	private AppHarness h;
	private GreenMail imap;

	@After
	public void stop() {
		h.stop();
		imap.stop();
	}

	@Test
	public void accountsVerifiedAddedRemovedAndFiltered() throws Exception {
		h = AppHarness.start();
		GreenMail gmail = h.gmail();
		GreenMailUser ann = gmail.setUser(AppHarness.EMAIL, AppHarness.EMAIL, "-");
		gmail.getManagers().getImapHostManager().createMailbox(ann, "Work");
		gmail.getManagers().getImapHostManager().createMailbox(ann, "Travel");
		imap = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
		imap.start();
		imap.setUser("bob@example.com", "bob", "secret");

		h.launchSignedIn(AppHarness.EMAIL);
		// The signed-in account takes over the old e-mail filter, all mail by default.
		assertEquals(EmailWhiteListMode.AllowAll, AWSettings.getEmailAccount(h.app, 0).filter.mode);
		h.addGoogleAccount("second@example.com");
		h.until(() -> AWUserSettings.settingsReceived);
		h.click(R.id.btn_email);
		assertTrue(h.texts().toString(), h.texts().containsAll(Arrays.asList("E-MAIL ACCOUNTS", AppHarness.EMAIL, "QUICK ACTIONS")));
		// The signed-in account is the Gmail account, connected through the Gmail stand-in; it cannot be removed.
		h.until(() -> h.service().getMailService().getListenerStatus(0) == AbstractMailListener.Status.Connected);
		h.settle();
		assertEquals("ann@example.com Connected", accountRows(0, 0));
		assertEquals(View.INVISIBLE, row(AppHarness.EMAIL).findViewById(R.id.settings_email_account_delete).getVisibility());

		// Gmail: the phone's other Google account, verified on entry.
		h.click(R.id.addEmailAccountButton);
		h.clickText("Gmail");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		h.settle();
		assertEquals("Successfully Connected", verifyResult());
		// The screen is made again (rotation): the account is still stored once.
		h.front().recreate();
		h.settle();
		back();
		assertEquals(2, AWSettings.getEmailAccounts(h.app).size());

		// IMAP: a wrong password fails Verify, the right one passes; the account connects.
		h.click(R.id.addEmailAccountButton);
		h.clickText("IMAP");
		edit("Server", "127.0.0.1");
		edit("Port", String.valueOf(imap.getImap().getPort()));
		edit("Username", "bob");
		edit("Password", "wrong");
		tap("Enabled");
		tap("Verify Account");
		assertEquals("Connection Failed", verifyResult());
		edit("Password", "secret");
		tap("Verify Account");
		assertEquals("Successfully Connected", verifyResult());
		back();
		h.until(() -> h.service().getMailService().getListenerStatus(2) == AbstractMailListener.Status.Connected);

		// Outlook fills in its host and port; left disabled, then removed.
		h.click(R.id.addEmailAccountButton);
		h.clickText("Outlook/Hotmail");
		assertFalse(h.texts().contains("Server"));
		edit("Username", "bob@outlook.com");
		edit("Password", "pw");
		back();
		EmailAccountSettings outlook = AWSettings.getEmailAccount(h.app, 3);
		assertEquals("imap-mail.outlook.com:993", outlook.host + ":" + outlook.port);
		assertEquals("bob Connected bob@outlook.com Disabled", accountRows(2, 3));
		row("bob@outlook.com").findViewById(R.id.settings_email_account_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		h.settle();
		assertEquals(3, AWSettings.getEmailAccounts(h.app).size());
		assertFalse(h.texts().contains("bob@outlook.com"));

		// Quick actions: Up set to Delete, shown and uploaded.
		row("Up Button").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		h.until(() -> h.server.snapshot(AppHarness.EMAIL).toString().contains("\"up\":\"delete\""));
		h.settle();
		assertEquals("Delete", ((TextView) row("Up Button").findViewById(R.id.settings_alerts_list_item_subheader)).getText().toString());

		// The primary Gmail account: only specific labels, chosen from the account's label list.
		tap(AppHarness.EMAIL);
		tap("Only Specific Labels");
		// Rows rebound from recycled rows of the other kind: a header as a radio row, a radio row as a header.
		ListView filter = (ListView) h.front().findViewById(android.R.id.list);
		ListAdapter rows = filter.getAdapter();
		rows.getView(4, rows.getView(3, null, filter), filter);
		rows.getView(6, rows.getView(5, null, filter), filter);
		// The labels screen left before its labels have loaded.
		row("No labels selected").performClick();
		back();
		tap("No labels selected");
		h.until(() -> h.texts().contains("Work"));
		assertTrue(h.texts().toString(), h.texts().containsAll(Arrays.asList("INBOX", "Travel", "Work")));
		((EditText) h.front().findViewById(R.id.email_labels_search_view)).setText("wo");
		h.settle();
		assertFalse(h.texts().contains("Travel"));
		h.clickText("Work");
		back();
		row("Work"); // the labels row names the chosen label
		back();
		EmailAccountSettings primary = AWSettings.getEmailAccount(h.app, 0);
		assertEquals(EmailWhiteListMode.AllowNone, primary.filter.mode);
		assertEquals(Arrays.asList("Work"), primary.filter.labelWhiteList);
	}

	private void back() {
		h.front().onBackPressed();
		h.settle();
	}

	/** Taps the row that shows this label, types the value into its dialog and presses OK. */
	private void edit(String label, String value) {
		tap(label);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		h.settle();
	}

	/** Waits for the Verify dialog's result, closes it and returns it. */
	private String verifyResult() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView status = (TextView) shadowOf(dialog).getView().findViewById(R.id.status_text);
		h.until(() -> status.getVisibility() == View.VISIBLE);
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		h.settle();
		return status.getText().toString();
	}

	private void tap(String text) {
		row(text).performClick();
		h.settle();
	}

	/** The list row of the front screen that shows this text (rows off screen included). */
	private View row(String text) {
		ListView list = (ListView) h.front().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (shows(row, text)) {
				return row;
			}
		}
		throw new AssertionError("no row " + text + " in " + h.texts());
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView) {
			return text.equals(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** Name and status of the account rows from..to, as the list shows them. */
	private String accountRows(int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i <= to; i++) {
			View row = row(AWSettings.getEmailAccount(h.app, i).userName);
			sb.append(i > from ? " " : "").append(((TextView) row.findViewById(R.id.settings_email_account_item_text)).getText())
					.append(' ').append(((TextView) row.findViewById(R.id.settings_email_account_item_subheader)).getText());
		}
		return sb.toString();
	}
}
