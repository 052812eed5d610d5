package unnamed;

import android.app.Activity;
import android.content.Context;

/** {@link Analytics} under the name and member names most callers use; sends nothing while usage data is off. */
public final class AnalyticsTracker extends Analytics {
	private AnalyticsTracker() { }

	public static void startTracking(Context context, Activity activity) { trackActivityStart(context, activity); }
	public static void start(Context context, Activity activity) { trackActivityStart(context, activity); }
	public static void stopTracking(Context context, Activity activity) { trackActivityStop(context, activity); }
	public static void stop(Context context, Activity activity) { trackActivityStop(context, activity); }

	public static void trackEvent(Context context, int categoryResId, int actionResId, int labelResId) {
		sendEvent(context, categoryResId, actionResId, labelResId);
	}

	public static void trackEvent(Context context, int categoryResId, int actionResId, String label) {
		sendUpdateEvent(context, categoryResId, actionResId, label);
	}

	public static void trackEventWithLabel(Context context, int categoryResId, int actionResId, int labelResId) {
		sendEvent(context, categoryResId, actionResId, labelResId);
	}

	public static void trackTiming(Context context, int categoryResId, long intervalMs, int nameResId, int labelResId) {
		sendTiming(context, categoryResId, intervalMs, nameResId, labelResId);
	}

	public static void trackOrientation(Context context, boolean isPortrait) { sendOrientation(context, isPortrait); }
}
