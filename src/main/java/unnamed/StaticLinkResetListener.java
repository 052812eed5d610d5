/*
 * Change listener that, on any new value, removes the static-link entry from the encrypted
 * preference store and shows the new value as the preference's summary.
 */
package unnamed;

import android.preference.Preference;

import com.norletor.kapp.App;
import com.norletor.kapp.R;
import com.norletor.kapp.uisettings.DeveloperModeScreen;

public final class StaticLinkResetListener implements Preference.OnPreferenceChangeListener {
    final DeveloperModeScreen.DeveloperModeSettings screen;

    public StaticLinkResetListener(DeveloperModeScreen.DeveloperModeSettings screen) {
        this.screen = screen;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        EncryptedSharedPreferences copier = EncryptedSharedPreferences.getInstance(App.getInstance());
        android.content.SharedPreferences.Editor editor = copier.edit();
        String staticLinkKey = screen.getString(R.string.pref_key_static_link);
        // The resource string is the plain key; the wrapper's editor encrypts it at apply time, so
        // it matches how the entry was stored.
        editor.remove(staticLinkKey);
        // apply writes asynchronously, so the removal may not yet be on disk when the summary
        // changes.
        editor.apply();
        preference.setSummary(newValue.toString());
        // Returning true lets the preference keep newValue in its own storage.
        return true;
    }
}
