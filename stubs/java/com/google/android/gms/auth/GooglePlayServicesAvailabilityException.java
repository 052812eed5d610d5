package com.google.android.gms.auth;

import android.content.Intent;

/** Stands in for Google Play services' GooglePlayServicesAvailabilityException: Play services need the user's action. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
	private final int connectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
		super(message, intent);
		this.connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return connectionStatusCode;
	}
}
