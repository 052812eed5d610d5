/*
 * Runs a given action each time a preference is clicked and reports the click as handled, so any
 * settings item can trigger a Runnable.
 */
package unnamed;

import android.preference.Preference;

import com.norletor.kapp.uisettings.BaseSettingsActivity;

public final class RunnablePreferenceClickListener implements Preference.OnPreferenceClickListener {
    final BaseSettingsActivity activity;
    final Runnable action;

    public RunnablePreferenceClickListener(BaseSettingsActivity activity, Runnable action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        action.run();
        return true;
    }
}
