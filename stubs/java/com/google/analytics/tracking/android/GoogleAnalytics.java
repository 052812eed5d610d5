package com.google.analytics.tracking.android;

import android.content.Context;

/** Stands in for Google Analytics v3's GoogleAnalytics: only the dry-run switch (hits are then dropped). */
public class GoogleAnalytics {
	private static final GoogleAnalytics instance = new GoogleAnalytics();
	static volatile boolean dryRun;

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public void setDryRun(boolean dryRun) {
		GoogleAnalytics.dryRun = dryRun;
	}
}
