package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

/**
 * Stands in for Google Play services' GoogleAuthUtil (not on Maven Central). Tokens come from Play services,
 * which are absent here ({@link com.google.android.gms.common.GoogleApiAvailability}): no token is given.
 */
public final class GoogleAuthUtil {
	private GoogleAuthUtil() { }

	public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
		throw new GoogleAuthException("Google Play services are not available: no token for " + scope);
	}
}
