/*
 * Opens the in-app feedback screen from the settings activity, registering the feedback SDK first
 * with an owner object that wraps this runnable.
 */
package unnamed;

import com.norletor.kapp.uisettings.SettingsActivity;

import net.hockeyapp.android.FeedbackManager;

public final class SettingsActivityRunnable implements Runnable {

    final SettingsActivity.SettingsPreferences preferences;
    final SettingsActivity activity;

    public SettingsActivityRunnable(SettingsActivity.SettingsPreferences preferences, SettingsActivity activity) {
        this.preferences = preferences;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // YOUR_APP_ID: the SDK takes only an id of 32 hex digits
        FeedbackManager.register(activity, "00000000000000000000000000000000", new FeedbackScreenOwner(this));
        // Registration happens on every run, immediately before the screen is shown.
        FeedbackManager.showFeedbackActivity(activity);
    }
}
