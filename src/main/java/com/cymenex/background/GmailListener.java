/*
 * Builds a Gmail raw-search IMAP term for unread mail from the account's filter settings, and
 * opens an IMAP SSL store signed in with a Google OAuth2 token. The search string is built once
 * and cached until filterSettingsChanged clears it. A null string becomes a term that matches
 * nothing. authenticate() and test() both go through internalAuthenticate. That method fetches a
 * token, sets up XOAUTH2 and connects; on most authentication failures it invalidates the token so
 * the next attempt fetches a fresh one.
 */
package com.cymenex.background;

import android.content.Context;

import com.cymenex.mail.OAuth2Provider;
import com.cymenex.settings.EmailAccountSettings;
import com.cymenex.util.AWException;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.sun.mail.imap.IMAPSSLStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.GmailRawTerm;
import javax.mail.search.SearchTerm;

import org.joda.time.DateTime;
import org.json.JSONException;

public class GmailListener extends AbstractMailListener {
	
	/**
	 * Null means not built yet, but a build that yields null also leaves it null, so that case is
	 * rebuilt on every searchTerm() call.
	 */
	String cachedSearchString = null;
	public GmailListener(MailService service, EmailAccountSettings settings) {
		super(service, settings);
	}

	private static SearchTerm emptyTerm() {
		Flags seenFlags = new Flags(Flags.Flag.SEEN);
		FlagTerm unseenFlagTerm = new FlagTerm(seenFlags, false);
		FlagTerm seenFlagTerm = new FlagTerm(seenFlags, true);
		
		SearchTerm falseTerm = new AndTerm(unseenFlagTerm, seenFlagTerm); // Unseen and seen at once: matches nothing
		return falseTerm;
	}

	@Override
	protected SearchTerm searchTerm() {
		if (cachedSearchString == null) {
			cachedSearchString = constructSearchString();
		}
		
		SearchTerm term;
		
		if (cachedSearchString == null)
		{
			term = emptyTerm();
		}
		else
		{
			// Only show mail that is after our "effective" (cut-off) date.
			DateTime cutoffDate = getCutoffDate();
			
			// For example, "in:unread label:(work|home)" followed by " after:" and the formatted
			// cutoff date.
			String filter = cachedSearchString + " after:" + cutoffDate.toString("Y/M/d");
			
			term = new GmailRawTerm(filter);
		}
		
		return term;
	}

	@Override
	public void filterSettingsChanged() {
		cachedSearchString = null;
	}

	/**
	 * Joins items with their toString values and puts the separator only between items. ["a","b"]
	 * with "|" gives "a|b"; a null or empty list gives "".
	 */
	private static String join(ArrayList<String> items, String separator) throws JSONException
	{
		String joined = "";

		if (items != null) {
			boolean first = true;
			for (int i=0; i< items.size(); i++) {
				Object item = items.get(i);
				if (first) {
					first = false;
				}
				else {
					joined += separator;
				}
				joined += item;
			}	
		}

		return joined;
	}
	
	/**
	 * AllowNone mode with a non-empty label list yields "in:unread label:(a|b)". Every other case
	 * yields plain "in:unread". A JSONException logs and returns null, which searchTerm() turns
	 * into the match-nothing term.
	 */
	private String constructSearchString() {
		String result = null;

		try {
			ArrayList<String> whitelist = accountSettings.filter.labelWhiteList;

			if (accountSettings.filter.mode.equals(EmailAccountSettings.EmailFilter.EmailWhiteListMode.AllowNone)
			&& ((whitelist != null) && !whitelist.isEmpty())) {
			
				String whitelistString = null;
				if ((whitelist != null) && (whitelist.size() != 0))
				{
					// This requires the gmail label to already be set on the email.
					whitelistString = "label:(" + join(whitelist, "|") + ")";
				}

				ArrayList<String> userWhitelist = new ArrayList<String>();

				String userWhitelistString = null;
				if ((userWhitelist != null) && (userWhitelist.size() != 0))
				{
					userWhitelistString = "from:(" + join(whitelist, "|") + ")";
				}

				String combinedWhitelistString = null;
				if (whitelistString != null && userWhitelistString != null)
				{
					combinedWhitelistString = whitelistString + " OR " + userWhitelistString;
				}
				else if (whitelistString != null)
				{
					combinedWhitelistString = whitelistString;
				}
				else if (userWhitelistString != null)
				{
					combinedWhitelistString = userWhitelistString;
				}

				if (combinedWhitelistString != null)
				{
					result = "in:unread " + combinedWhitelistString;
				}
				else
				{
					// We have some whitelist settings (because we aren't the default "all" case) so 
					// return empty result
					result = null;
				}
			}
			else
			{
				result = "in:unread";
			}
		} catch (JSONException e) {
			AWException.log(e);
		}

		return result;    
	}
	
	private Store internalAuthenticate() throws MessagingException, GoogleAuthException {
		Context ctx = CymenexService.getInstance();
		if (ctx == null) {
			throw new MessagingException("Cannot get CymenexService instance");
		}
		
		// Initialised before the session is created, so the XOAUTH2 mechanism is available when
		// connect() runs.
		OAuth2Provider.init();

		Properties props = defaultProperties();
		// The OAuth token goes in through the mail library's own XOAUTH2, as the password.
		props.put("mail.imaps.auth.mechanisms", "XOAUTH2");
		props.put("mail.imaps.sasl.mechanisms", "XOAUTH2");
		String token;
		try {
			// An IOException here becomes a MessagingException. GoogleAuthException, including
			// UserRecoverableAuthException, propagates unchanged.
			token = GoogleAuthUtil.getToken(ctx, this.accountSettings.userName, "oauth2:https://mail.google.com/");
			props.put("mail.imaps.sasl.mechanisms.oauth2.oauthToken", token);
		}
		catch (IOException e) {
			throw new MessagingException("I/O Exception getting token", e);
		}

		Session session = Session.getInstance(props);
		setupDebug(session);
		
		Store store = new IMAPSSLStore(session, /* urlname */ null);
		try {
			// Host and port can be overridden by system properties and default to
			// imap.gmail.com:993. The token is passed as the password.
			store.connect(System.getProperty("cymenex.gmail.imap.host", "imap.gmail.com"), Integer.getInteger("cymenex.gmail.imap.port", 993), accountSettings.userName, token);
		} catch (MessagingException e) {
			if (e instanceof AuthenticationFailedException) {
				// A too-many-connections failure is not the token's fault, so the token is kept.
				// Other authentication failures invalidate it. The exception is rethrown either
				// way.
				if (!e.getMessage().contains("Too many simultaneous connections")) {
					GoogleAuthUtil.invalidateToken(ctx, token);
				}
			}
			throw e;
		}
		
		return store;
	}
	
	/**
	 * True only when a connection succeeds, and the store is closed at once.
	 * UserRecoverableAuthException is rethrown so the caller can involve the user; any other
	 * failure returns false.
	 */
	public boolean test() throws UserRecoverableAuthException {
		try {
			Store store = internalAuthenticate();		
			if (store != null) {
				store.close();
				return true;
			}
		} catch (UserRecoverableAuthException e) {
			throw e;
		} catch (GoogleAuthException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected Store authenticate() throws MessagingException {
		try {
			return internalAuthenticate();
		} catch (GoogleAuthException e) {
			throw new AuthenticationFailedException("GoogleAuthException: " + e.getMessage());
		}
	}
}
