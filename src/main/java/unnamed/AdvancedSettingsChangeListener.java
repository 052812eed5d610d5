/*
 * Preference change listener that turns two analytics components on or off together, using the
 * boolean the preference reports as its new value.
 */
package unnamed;

import android.preference.Preference;

import com.norletor.kapp.uisettings.AdvancedSettingsActivity;

public final class AdvancedSettingsChangeListener implements Preference.OnPreferenceChangeListener {
    final AdvancedSettingsActivity.AdvancedSettingsHost host;

    public AdvancedSettingsChangeListener(AdvancedSettingsActivity.AdvancedSettingsHost host) {
        this.host = host;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast requires newValue to be a Boolean, which throws ClassCastException for any
        // other type; returning true lets the preference keep the new value.
        Analytics.setEnabled(((Boolean) newValue).booleanValue());
        AnalyticsEventLogger.setEnabled(((Boolean) newValue).booleanValue());
        return true;
    }
}
