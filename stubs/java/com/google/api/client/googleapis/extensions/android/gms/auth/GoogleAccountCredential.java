package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.io.IOException;
import java.util.Collection;

/**
 * Stands in for google-api-client-android's GoogleAccountCredential, the part of it that needs Play services:
 * the selected Google account of this device (AccountManager) signs each request with its token from
 * {@link GoogleAuthUtil}, and the request goes to {@link #rootUrl} (stubs/server's DriveService) instead of
 * Google's hosts. With no root URL set, no request leaves.
 */
public class GoogleAccountCredential implements HttpRequestInitializer {
	/** The stand-in's setting: where Google's APIs answer (system property stubs.google.url). */
	public static String rootUrl = System.getProperty("stubs.google.url");

	private final Context context;
	private final String scope;
	private Account selectedAccount;
	private BackOff backOff;

	public GoogleAccountCredential(Context context, String scope) {
		this.context = context;
		this.scope = scope;
	}

	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
		StringBuilder scope = new StringBuilder("oauth2:");
		for (String s : scopes)
			scope.append(scope.length() > 7 ? " " : "").append(s);
		return new GoogleAccountCredential(context, scope.toString());
	}

	public GoogleAccountCredential setBackOff(BackOff backOff) {
		this.backOff = backOff;
		return this;
	}

	/** Selects the device's Google account of that name; none if there is no such account. */
	public final GoogleAccountCredential setSelectedAccountName(String accountName) {
		selectedAccount = null;
		for (Account account : AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE))
			if (account.name.equals(accountName))
				selectedAccount = account;
		return this;
	}

	public final GoogleAccountCredential setSelectedAccount(Account account) {
		selectedAccount = account;
		return this;
	}

	public final Account getSelectedAccount() {
		return selectedAccount;
	}

	public final String getSelectedAccountName() {
		return selectedAccount == null ? null : selectedAccount.name;
	}

	/** The system's account chooser for Google accounts; its answer carries AccountManager.KEY_ACCOUNT_NAME. */
	public final Intent newChooseAccountIntent() {
		return AccountManager.newChooseAccountIntent(selectedAccount, null,
				new String[] {GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, null, null, null, null);
	}

	public String getToken() throws IOException, GoogleAuthException {
		return GoogleAuthUtil.getToken(context, getSelectedAccountName(), scope);
	}

	@Override
	public void initialize(HttpRequest request) {
		request.setInterceptor(new HttpExecuteInterceptor() {
			@Override
			public void intercept(HttpRequest request) throws IOException {
				if (rootUrl == null)
					throw new IOException("Google's services are out of reach: no stand-in root URL");
				GenericUrl url = request.getUrl(), root = new GenericUrl(rootUrl);
				url.setScheme(root.getScheme());
				url.setHost(root.getHost());
				url.setPort(root.getPort());
				try {
					request.getHeaders().setAuthorization("Bearer " + getToken());
				} catch (UserRecoverableAuthException e) {
					throw new UserRecoverableAuthIOException(e);
				} catch (GoogleAuthException e) {
					throw new GoogleAuthIOException(e);
				}
			}
		});
	}
}
