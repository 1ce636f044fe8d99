package com.cymenex.mail;

import java.security.Provider;
import java.security.Security;

/**
 * Security provider under which the OAuth2 (XOAUTH2) sign-in to Gmail is registered. The mail
 * library used here (android-mail) has no SASL support and brings XOAUTH2 itself, so the provider
 * carries no SASL factory; the token is passed as the password (see GmailListener).
 */
public final class OAuth2Provider extends Provider {
	private static final long serialVersionUID = 1L;
	private static final String NAME = "Google OAuth2 Provider";

	public OAuth2Provider() {
		super(NAME, 1.0, "Provides the XOAUTH2 mechanism");
	}

	/**
	 * Registers the provider once; later calls find it registered.
	 */
	public static synchronized void init() {
		if (Security.getProvider(NAME) == null) {
			Security.addProvider(new OAuth2Provider());
		}
	}
}
