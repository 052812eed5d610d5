/*
 * Hands each new value of the developer-mode preference to StringCipher as its developer key and
 * always accepts the change.
 */
package unnamed;

import android.preference.Preference;

import com.norletor.kapp.uisettings.DeveloperModeScreen;

public final class DeveloperModeChangeListener implements Preference.OnPreferenceChangeListener {
    final DeveloperModeScreen.DeveloperModeSettings screen;

    public DeveloperModeChangeListener(DeveloperModeScreen.DeveloperModeSettings screen) {
        this.screen = screen;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast expects a text-valued preference.
        StringCipher.setDeveloperKey((String) newValue);
        return true;
    }
}
