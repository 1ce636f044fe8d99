package com.cymenex.background;

import com.cymenex.settings.EmailAccountSettings;
import com.cymenex.util.AWException;
import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.imap.IMAPStore;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;

/**
 * An IMAP account signed in with user name and password (IMAP, Outlook and Yahoo accounts). Port
 * 993 is IMAP over SSL; any other port is plain IMAP, switched to TLS when the server offers it.
 */
public class IMAPPasswordMailListener extends AbstractMailListener {

	private static final String IMAPS_PORT = "993";

	public IMAPPasswordMailListener(MailService service, EmailAccountSettings settings) {
		super(service, settings);
	}

	/**
	 * Unread mail received since the cut-off date.
	 */
	@Override
	protected SearchTerm searchTerm() {
		FlagTerm unseenFlagTerm = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
		ReceivedDateTerm afterCutoffTerm = new ReceivedDateTerm(ComparisonTerm.GE, getCutoffDate().toDate());
		return new AndTerm(unseenFlagTerm, afterCutoffTerm);
	}

	@Override
	protected Store authenticate() throws MessagingException {
		boolean ssl = IMAPS_PORT.equals(accountSettings.port);
		Properties props = defaultProperties();
		if (!ssl) {
			props.put("mail.imap.starttls.enable", "true");
		}

		Session session = Session.getInstance(props);
		setupDebug(session);

		int port;
		try {
			port = Integer.parseInt(accountSettings.port);
		} catch (NumberFormatException e) {
			throw new MessagingException("Invalid port: " + accountSettings.port, e);
		}

		Store store = ssl ? new IMAPSSLStore(session, null) : new IMAPStore(session, null);
		store.connect(accountSettings.host, port, accountSettings.userName, accountSettings.password);
		return store;
	}

	/**
	 * Returns true only if a connection opened with the current settings.
	 */
	public boolean test() {
		try {
			Store store = authenticate();
			store.close();
			return true;
		} catch (MessagingException e) {
			AWException.log(e);
		}
		return false;
	}
}
