package com.google.android.gms.auth;

import android.content.Intent;

/** Stands in for Google Play services' UserRecoverableAuthException: a token failure the user can fix through the intent. */
public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
