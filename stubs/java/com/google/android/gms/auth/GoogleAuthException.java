package com.google.android.gms.auth;

/** Stands in for Google Play services' GoogleAuthException (not on Maven Central): a token could not be had. */
public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
