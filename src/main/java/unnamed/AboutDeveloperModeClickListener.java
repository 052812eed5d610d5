/*
 * Turns on developer mode after a run of ten taps on the preference, each within a second of the
 * one before, or on any tap once the developer-mode file exists. The tap count and last tap time
 * are kept on the AboutActivity and read and written through its static accessors.
 */
package unnamed;

import android.preference.Preference;

import com.norletor.kapp.R;
import com.norletor.kapp.uisettings.AboutActivity;

public final class AboutDeveloperModeClickListener implements Preference.OnPreferenceClickListener {
    final AboutActivity.AboutActivityHost owner;
    final AboutActivity activity;

    public AboutDeveloperModeClickListener(AboutActivity.AboutActivityHost owner, AboutActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        long now = System.currentTimeMillis();
        if (AboutActivity.getLastClickTime(activity) == 0) {
            AboutActivity.setLastClickTime(activity, now);
        }

        AboutActivity.incrementClickCount(activity);
        // Taps more than a second apart start the count again
        if (now - AboutActivity.getLastClickTime(activity) > 1000) {
            AboutActivity.setClickCount(activity, 0);
        }

        if (!AboutActivity.isDeveloperModeEnabled(activity) && (AboutActivity.getDeveloperModeFile().exists() || AboutActivity.getClickCount(activity) == 10)) {
            EncryptedSharedPreferences.getInstance(activity).edit().putBoolean(owner.getString(R.string.pref_key_developer_mode_saves_between_restarts), false).commit();
            AboutActivity.enableDeveloperMode(activity);
        }

        AboutActivity.setLastClickTime(activity, now);
        return true;
    }
}
