/*
 * Wraps the Google Analytics v3 EasyTracker so that event, timing, screen-view and activity
 * start/stop hits are sent only while the static enabled flag is true. Each method follows the
 * same steps: check enabled, optionally switch the library to dry run, resolve any string
 * resources through the Context, then build a hit with MapBuilder and send it. All state is static
 * and shared across the process, and setEnabled changes the flag unless locked is set.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.norletor.kapp.R;

@SuppressLint("HardcodedNonLog")
public class Analytics {

    /**
     * When true, setEnabled ignores its argument and the current enabled value stays.
     */
    private static boolean locked = false;

    /**
     * Gate checked by every send and track method; it starts false, so nothing reaches the tracker
     * until setEnabled(true).
     */
    private static boolean enabled = false;
    /**
     * When true, each send switches the GoogleAnalytics instance to dry-run mode before building
     * its hit.
     */
    private static boolean dryRun = false;
    private static final String TAG = Analytics.class.getSimpleName();

    public static void sendEvent(Context context, int categoryResId, int actionResId, int labelResId) {

        if (enabled) {
            // Dry run is applied on each call, just before the hit is sent, rather than once at
            // setup.
            if(dryRun) {
                GoogleAnalytics.getInstance(context).setDryRun(true);
            }
            String category = context.getString(categoryResId);
            String action = context.getString(actionResId);
            String label = context.getString(labelResId);

            EasyTracker.getInstance(context).send(MapBuilder.createEvent(category, action, label, null).build());
        }
    }

    public static void sendTiming(Context context, int categoryResId, long intervalMs, int nameResId, int labelResId) {

        if (enabled) {
            if(dryRun) {
                GoogleAnalytics.getInstance(context).setDryRun(true);
            }
            // The category text comes from the fixed timing resource; the name and label come from
            // the caller's resource ids.
            String category = context.getString(R.string.category_timing);
            String name = context.getString(nameResId);
            String label = context.getString(labelResId);

            EasyTracker.getInstance(context).send(
                    MapBuilder.createTiming(category, intervalMs, name, label).build());
        }
    }

    /** Sends an event given as text (AnalyticsEventLogger's events) <b>only if enabled</b>. */
    public static void sendEvent(Context context, String category, String action, String label) {
        if (enabled) {
            if(dryRun) {
                GoogleAnalytics.getInstance(context).setDryRun(true);
            }
            EasyTracker.getInstance(context).send(MapBuilder.createEvent(category, action, label, null).build());
        }
    }

    public static void sendUpdateEvent(Context context, int categoryResId, int actionResId, String label) {
        if (enabled) {
            if(dryRun) {
                GoogleAnalytics.getInstance(context).setDryRun(true);
            }
            // The category is the fixed update resource, and the label is passed in as plain text
            // rather than as a resource id.
            String category = context.getString(R.string.category_update);
            EasyTracker.getInstance(context).send(MapBuilder.createEvent(category, context.getString(actionResId), label, null).build());
        }
    }

    /**
     * Sends orientation of QR code mode to Google Analytics <b>only if enabled</b>
     * @param context
     * @param isPortrait
     */
    public static void sendOrientation(Context context, boolean isPortrait) {
        if (enabled) {
            if(dryRun) {
                GoogleAnalytics.getInstance(context).setDryRun(true);
            }
            // isPortrait+"" turns the boolean into a String for the %s placeholder.
            Logger.d(TAG, "Sending \"Scanning QR code\" portrait : %s", isPortrait+"");
            EasyTracker.getInstance(context).send(MapBuilder.createEvent("Orientations", 
                                                                         "Scanning QR code", 
                                                                         isPortrait ? "Portrait" : "Landscape", 
                                                                         null).build());
        }
    }

    /**
     * Send the screen view/screen name to google analytics
     * @param context
     * @param name
     */
    public static void sendScreenView(Context context, String name) {
        if (enabled) {
            if(dryRun) {
                GoogleAnalytics.getInstance(context).setDryRun(true);
            }
            EasyTracker tracker = EasyTracker.getInstance(context);
            // "&cd" is the screen-name field; it is set on the tracker itself, so the app-view hit
            // sent next reports this name.
            tracker.set( "&cd", name );
            tracker.send(MapBuilder.createAppView().build());
        }
    }

    public static void setEnabled(boolean enabled) {
        // Once locked is true, calls return without logging or changing anything.
        if(!locked) {
            Logger.d(TAG, "set GAWrapper enabled: %s", Logger.booleanArg(enabled));
            Analytics.enabled = enabled;
        }
    }

    //  ####  Activity start/stop tracking

    public static void trackActivityStart(Context context, Activity activity){
        if (enabled) {
            if(dryRun) {
                GoogleAnalytics.getInstance(context).setDryRun(true);
            }
            EasyTracker.getInstance(context).activityStart(activity);
        }
    }

    public static void trackActivityStop(Context context, Activity activity){
        if (enabled) {
            if(dryRun) {
                GoogleAnalytics.getInstance(context).setDryRun(true);
            }
            EasyTracker.getInstance(context).activityStop(activity);
        }
    }
}
