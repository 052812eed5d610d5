package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Google Analytics v3's EasyTracker (not on Maven Central). Hits are kept in
 * {@link #hits} and logged instead of sent; nothing leaves the device.
 */
public class EasyTracker {
	private static EasyTracker instance;
	private final Map<String, String> fields = new HashMap<String, String>();
	/** The hits sent so far, each with the tracker's fields set at the time. */
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		if (!GoogleAnalytics.dryRun)
			hits.add(hit);
		Log.d("EasyTracker", "hit " + hit);
	}

	public void activityStart(Activity activity) {
		send(MapBuilder.createAppView().set("&cd", activity.getClass().getName()).build());
	}

	public void activityStop(Activity activity) {
		Log.d("EasyTracker", "stop " + activity.getClass().getName());
	}
}
