package unnamed;

import com.norletor.kapp.uisettings.SettingsActivity;

public final class SettingsActivityRunnable implements Runnable {

    final SettingsActivity.SettingsPreferences preferences;
    final SettingsActivity activity;

    public SettingsActivityRunnable(SettingsActivity.SettingsPreferences preferences, SettingsActivity activity) {
        this.preferences = preferences;
        this.activity = activity;
    }

    @Override
    public final void run() {
        FeedbackHelper.register(activity, "YOUR_APP_ID", new FeedbackScreenOwner(this));
        FeedbackHelper.start(activity);
    }
}
