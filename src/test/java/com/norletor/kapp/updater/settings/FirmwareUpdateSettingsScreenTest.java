package com.norletor.kapp.updater.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.norletor.kapp.uisettings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The firmware update settings, opened from the settings hub: its two switches stay as the user leaves them. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateSettingsScreenTest {

    @Test
    public void theHubOpensTheScreenWhoseSwitchesKeepTheirStateWhereTheLiveBoardReadsThem() {
        PreferenceFragment hub = fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        // The firmware entry is the hub's last preference, so an entry added after it breaks this
        // lookup.
        Preference entry = hub.getPreferenceScreen().getPreference(hub.getPreferenceScreen().getPreferenceCount() - 1);
        entry.performClick(hub.getPreferenceScreen());
        Intent next = shadowOf(hub.getActivity()).getNextStartedActivity();
        assertEquals(FirmwareUpdateSettingsScreen.class.getName(), next.getComponent().getClassName());

        // Each open() builds a new activity, so the checked states come from storage and not from
        // the earlier screen's widgets.
        PreferenceFragment screen = open();
        assertTrue(wifiOnly(screen).isChecked() && enableUpdate(screen).isChecked()); // both on at first
        wifiOnly(screen).performClick(screen.getPreferenceScreen());
        screen = open();
        assertFalse(wifiOnly(screen).isChecked());
        assertTrue(enableUpdate(screen).isChecked());
        // The switch states are kept in the default SharedPreferences under their own keys.
        SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(screen.getActivity());
        assertFalse(store.getBoolean("pref_key_wifi_only", true));

        // Turning updates off should leave the Wi-Fi only switch disabled, as checked after
        // reopening.
        enableUpdate(screen).performClick(screen.getPreferenceScreen()); // updates off: Wi-Fi only no longer applies
        screen = open();
        assertFalse(enableUpdate(screen).isChecked());
        assertFalse(wifiOnly(screen).isEnabled());
        assertFalse(store.getBoolean("pref_key_enable_update", true));
    }

    private static PreferenceFragment open() {
        return fragment(Robolectric.buildActivity(FirmwareUpdateSettingsScreen.class).setup().get());
    }

    private static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static SwitchPreference wifiOnly(PreferenceFragment screen) {
        return (SwitchPreference) screen.findPreference("pref_key_wifi_only");
    }

    private static SwitchPreference enableUpdate(PreferenceFragment screen) {
        return (SwitchPreference) screen.findPreference("pref_key_enable_update");
    }
}
