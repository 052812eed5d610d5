/*
 * Change listener for the sharing password: it records an analytics event tagged with the settings
 * source, logs the new value in redacted form, and shows the value as the summary.
 */
package unnamed;

import android.preference.Preference;
import android.text.TextUtils;
import android.util.Pair;

import com.norletor.kapp.R;
import com.norletor.kapp.uisettings.SharingSettingsActivity;

public final class PasswordChangeListener implements Preference.OnPreferenceChangeListener {
	final SharingSettingsActivity.SharingPreferences settings;
	final SharingSettingsActivity activity;

	public PasswordChangeListener(SharingSettingsActivity.SharingPreferences settings, SharingSettingsActivity activity) {
		this.settings = settings;
		this.activity = activity;
	}


    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
	    AnalyticsEventLogger.trackEventWithData(this.activity, R.string.action_change_password, new Pair[]{new Pair(Integer.valueOf(R.string.label_source), this.settings.getString(R.string.label_source_settings))});
	    Logger.debug("SharingSettingsActivity", "Pin changed: %s", Logger.redact((String)newValue));
	    // TextUtils.isEmpty is true for both null and empty text, so clearing the password shows
	    // the no-password string.
	    preference.setSummary(!TextUtils.isEmpty((String)newValue) ? (String)newValue : this.settings.getString(R.string.no_password));
	    // Returning true lets the preference store the new value.
	    return true;
	}
}
