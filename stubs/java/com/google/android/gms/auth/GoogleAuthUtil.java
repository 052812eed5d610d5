package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

/**
 * Stands in for Google Play services' GoogleAuthUtil (not on Maven Central): an OAuth token for a Google account
 * of this device (AccountManager, type "com.google"). The token names the account; the Drive stand-in server
 * (stubs/server) keeps one drive per token.
 */
public final class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private GoogleAuthUtil() { }

	public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
		return getToken(context, account == null ? null : account.name, scope);
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE))
			if (account.name.equals(accountName))
				return "stand-in." + account.name + "." + scope.hashCode();
		throw new GoogleAuthException("BadUsername: no Google account " + accountName + " on this device");
	}
}
