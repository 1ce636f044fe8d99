package com.cymenex.pebble_app;

import com.cymenex.AppHarness;
import com.cymenex.settings.AWSettings;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.AWUserSettingsTypes;
import com.cymenex.settings.EmailAccountSettings;
import com.cymenex.settings.EmailAccountSettings.EmailFilter.EmailWhiteListMode;
import com.cymenex.standin.StandInWatch;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.Flags;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J16: MailService's IMAP listener on a GreenMail inbox; new unread mail reaches the watch as card and
 * notification, and mark read / star / archive / delete from the watch's e-mail pages change the mailbox.
 * Then the Gmail listener of the signed-in account, through the Gmail stand-in (GreenMail takes any login,
 * so the token passes; its TLS needs the JDK's, in place of Robolectric's Conscrypt), with its label filter.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EmailOnWatchTest {
	private AppHarness h;
	private GreenMail mail;
	private GreenMailUser bob, ann;

	@After
	public void stop() {
		h.stop();
	}

	@Test
	public void newMailOnTheWatchAndActionsOnTheMailbox() throws Exception {
		h = AppHarness.start();
		mail = h.gmail();
		bob = mail.setUser("bob@example.com", "bob", "secret");
		ann = mail.setUser(AppHarness.EMAIL, AppHarness.EMAIL, "-");
		deliver("Carol <carol@example.com>", "Old news");
		h.launchSignedIn(AppHarness.EMAIL);

		// Unread mail found when the account starts makes the card, with no notification.
		EmailAccountSettings imap = new EmailAccountSettings();
		imap.accountType = "IMAP";
		imap.host = "127.0.0.1";
		imap.port = String.valueOf(mail.getImap().getPort());
		imap.userName = "bob";
		imap.password = "secret";
		imap.enabled = true;
		ArrayList<EmailAccountSettings> accounts = new ArrayList<>(AWSettings.getEmailAccounts(h.app));
		accounts.add(imap);
		AWSettings.setEmailAccounts(h.app, accounts);
		h.until(() -> h.watch.texts().contains("Old news"));
		assertTrue(h.watch.describe(), h.watch.texts().contains("Carol"));
		assertTrue(h.watch.vibrations.isEmpty());

		// New mail: vibration and its page; SELECT opens the quick actions, SELECT marks it read.
		deliver("Dave <dave@example.com>", "Lunch?");
		h.until(() -> h.watch.texts().contains("Text of Lunch?"));
		assertEquals(1, h.watch.vibrations.size());
		assertTrue(h.watch.describe(), h.watch.texts().contains("Dave"));
		press(StandInWatch.SELECT, StandInWatch.SELECT);
		h.until(() -> box(bob, "INBOX").contains("Lunch? Seen"));
		assertEquals(1, h.watch.stack.size());

		// E-mail alerts off: new mail only updates the card.
		AWUserSettings.getNotificationSettings().emailSettings.enabled = false;
		deliver("Eve <eve@example.com>", "Report");
		h.until(() -> h.watch.texts().contains("Report"));
		h.settle();
		assertEquals(1, h.watch.vibrations.size());
		assertEquals(1, h.watch.stack.size());

		// From the card, pages newest first: UP stars (still unread), then DOWN archives the next.
		openCard();
		assertTrue(h.watch.describe(), h.watch.texts().containsAll(List.of("Eve", "Report", "Text of Report")));
		press(StandInWatch.SELECT, StandInWatch.UP);
		h.until(() -> box(bob, "INBOX").contains("Report Flagged"));
		assertTrue(h.watch.describe(), h.watch.texts().contains("Text of Old news"));
		press(StandInWatch.SELECT, StandInWatch.DOWN);
		h.until(() -> box(bob, "Archive").equals("[Old news]"));

		// DOWN set to Delete: with no trash folder the mail is expunged, and the card goes.
		AWUserSettingsTypes.EmailSettings settings = AWUserSettings.getEmailSettings();
		settings.downButtonAction = AWUserSettingsTypes.EmailAction.Delete;
		AWUserSettings.setEmailSettings(settings);
		openCard();
		press(StandInWatch.SELECT, StandInWatch.DOWN);
		h.until(() -> box(bob, "INBOX").equals("[Lunch? Seen]"));
		h.until(() -> !h.watch.describe().contains("Report"));
		assertFalse(h.watch.describe(), h.watch.describe().contains("Report"));

		// Gmail: new unread mail makes the card; SELECT, SELECT from its page marks it read in the mailbox.
		gmail("Gmail news", null);
		h.until(() -> h.watch.texts().contains("Gmail news"));
		openCard();
		press(StandInWatch.SELECT, StandInWatch.SELECT);
		h.until(() -> box(ann, "INBOX").equals("[Gmail news Seen]"));

		// Only Specific Labels, "Work": the search asks for that label, so only the labelled mail arrives.
		EmailAccountSettings primary = AWSettings.getEmailAccount(h.app, 0);
		primary.filter.mode = EmailWhiteListMode.AllowNone;
		primary.filter.labelWhiteList = new ArrayList<>(List.of("Work"));
		AWSettings.setEmailAccounts(h.app, AWSettings.getEmailAccounts(h.app));
		gmail("Plain", null);
		gmail("Tagged", "Work");
		h.until(() -> h.watch.texts().contains("Tagged"));
		openCard();
		// One page: the labelled mail alone.
		assertTrue(h.watch.describe(), h.watch.texts().containsAll(List.of("1/1", "Text of Tagged")));
	}

	private void openCard() {
		while (h.watch.stack.size() > 1) {
			press(StandInWatch.BACK);
		}
		h.watch.selectPage(0);
		h.settle();
	}

	private void press(int... buttons) {
		for (int b : buttons) {
			h.watch.press(b);
			h.settle();
		}
	}

	private void deliver(String from, String subject) {
		bob.deliver(GreenMailUtil.newMimeMessage("From: " + from + "\r\nTo: bob@example.com\r\nSubject: " + subject
				+ "\r\n\r\nText of " + subject + "\r\n"));
	}

	/** A new mail in Ann's Gmail inbox, with its label (or none) as an IMAP keyword. */
	private void gmail(String subject, String label) {
		MailFolder inbox = mail.getManagers().getImapHostManager().getFolder(ann, "INBOX");
		inbox.appendMessage(GreenMailUtil.newMimeMessage("From: Gus <gus@example.com>\r\nSubject: " + subject
				+ "\r\n\r\nText of " + subject + "\r\n"), label == null ? new Flags() : new Flags(label), new Date());
	}

	/** The user's folder's mail as "subject [Seen] [Flagged]", in folder order. */
	private String box(GreenMailUser user, String name) {
		MailFolder folder = mail.getManagers().getImapHostManager().getFolder(user, name);
		List<String> out = new ArrayList<>();
		for (StoredMessage m : folder == null ? new ArrayList<StoredMessage>() : folder.getMessages()) {
			try {
				out.add(m.getMimeMessage().getSubject() + (m.isSet(Flags.Flag.SEEN) ? " Seen" : "")
						+ (m.isSet(Flags.Flag.FLAGGED) ? " Flagged" : ""));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		return out.toString();
	}
}
