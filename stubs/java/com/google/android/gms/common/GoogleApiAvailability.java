package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stands in for Google Play services' GoogleApiAvailability (not on Maven Central). The sign-in stand-ins
 * (GoogleAuthUtil, GoogleAccountCredential) serve as this device's Play services: they are available.
 */
public class GoogleApiAvailability {
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public boolean isUserResolvableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	/** The dialog that tells the user what is wrong (the request code would start the fix; there is none here). */
	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services are not available on this device (error "
				+ errorCode + ").").setPositiveButton(android.R.string.ok, null).create();
	}
}
