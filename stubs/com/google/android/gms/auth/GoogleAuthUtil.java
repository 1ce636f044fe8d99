// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil: hands out OAuth tokens for a
// Google account on the device. A token is made from the account, the scope and an issue number, and is
// cached per account and scope until invalidated, as the real token cache does.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class GoogleAuthUtil {
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private static final Map<String, String> tokens = new HashMap<String, String>();
	private static int issued = 0;

	private GoogleAuthUtil() {
	}

	public static synchronized String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (scope == null || scope.isEmpty()) {
			throw new GoogleAuthException("Invalid scope");
		}
		if (!hasAccount(context, accountName)) {
			throw new GoogleAuthException("BadUsername");
		}
		String key = accountName + "\n" + scope;
		String token = tokens.get(key);
		if (token == null) {
			issued++;
			token = Base64.encodeToString((key + "\n" + issued).getBytes(StandardCharsets.UTF_8),
					Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			tokens.put(key, token);
		}
		return token;
	}

	public static synchronized void invalidateToken(Context context, String token) {
		Iterator<String> it = tokens.values().iterator();
		while (it.hasNext()) {
			if (it.next().equals(token)) {
				it.remove();
			}
		}
	}

	private static boolean hasAccount(Context context, String accountName) {
		if (accountName == null) {
			return false;
		}
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				return true;
			}
		}
		return false;
	}
}
