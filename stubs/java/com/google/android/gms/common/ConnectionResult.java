package com.google.android.gms.common;

/** Stands in for Google Play services' ConnectionResult: the status codes (values as in Play services). */
public final class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private ConnectionResult() { }
}
