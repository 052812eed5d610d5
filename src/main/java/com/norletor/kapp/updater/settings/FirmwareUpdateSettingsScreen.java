/*
 * Shows the firmware update settings: a switch that enables updates, and a Wi-Fi-only switch that
 * can be used only while updates are enabled. The activity reuses SettingsActivity but supplies
 * its own fragment. That fragment loads the XML, sets both switches on when no value has been
 * saved, and keeps the Wi-Fi-only switch's enabled state in step with the update switch. The
 * fragment listens to the update switch itself and writes the resulting Wi-Fi-only value to the
 * default shared preferences; a separate listener object handles the Wi-Fi-only switch.
 */
package com.norletor.kapp.updater.settings;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.norletor.kapp.App;
import com.norletor.kapp.R;
import com.norletor.kapp.uisettings.BaseSettingsActivity;
import com.norletor.kapp.uisettings.SettingsActivity;

import unnamed.Logger;
import unnamed.UpdateEnabledRunnable;
import unnamed.WifiSwitchChangeListener;

public class FirmwareUpdateSettingsScreen extends SettingsActivity{
	/**
	 * Holds the fragment returned by createSettings and is null until that runs.
	 */
	private FirmwareSettingsPreferences settingsFragment = null;
	
	@Override
	public final BaseSettingsActivity.SettingsFragment createSettings() {
		settingsFragment = new FirmwareSettingsPreferences();
		return settingsFragment;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		Logger.debug("FWUpdateSettings", "onPostCreate");
		super.onPostCreate(savedInstanceState);
	}

	public static final class FirmwareSettingsPreferences extends BaseSettingsActivity.SettingsFragment implements Preference.OnPreferenceChangeListener { 
		private SwitchPreference wifiOnlyPref;
		private SwitchPreference enableUpdatePref;

		public static SwitchPreference getWifiOnlyPref(FirmwareSettingsPreferences update) {
			return update.wifiOnlyPref;
		}

		/**
		 * Static entry point that lets listener objects enable or disable the Wi-Fi-only switch.
		 */
		public static void applyWifiOnlyState(FirmwareSettingsPreferences settingsPrefs, boolean state) {
			settingsPrefs.setWifiOnlyEnabled(state);
		}

		private void setWifiOnlyEnabled(boolean state) {
			wifiOnlyPref.setEnabled(state);
			wifiOnlyPref.setChecked(wifiOnlyPref.isChecked());
		}

		@Override
		public final void setupPreferences(BaseSettingsActivity activity) {
			SettingsActivity updateActivity = (SettingsActivity) activity;

			addPreferencesFromResource(R.xml.pref_firmware_update);
			this.wifiOnlyPref = 
					(SwitchPreference)findPreference(getResources().getString(R.string.pref_key_wifi_only));
			this.enableUpdatePref = 
					(SwitchPreference)findPreference(getResources().getString(R.string.pref_key_enable_update));
			// contains reports whether a value was ever saved; when it was not, the switch is set
			// on below, whatever the XML's default is.
			boolean wifiOnlySet = PreferenceManager.getDefaultSharedPreferences(FirmwareUpdateSettingsScreen.FirmwareSettingsPreferences.this.
					getActivity()).
					contains(getResources().getString(R.string.pref_key_wifi_only));
			boolean enableUpdateSet = PreferenceManager.getDefaultSharedPreferences(FirmwareUpdateSettingsScreen.FirmwareSettingsPreferences.this.
					getActivity()).
					contains(getResources().getString(R.string.pref_key_enable_update));
			wifiOnlyPref.setChecked(wifiOnlySet ? wifiOnlyPref.isChecked() : true);
			enableUpdatePref.setChecked(enableUpdateSet ? enableUpdatePref.isChecked() : true);
			wifiOnlyPref.setOnPreferenceChangeListener(new WifiSwitchChangeListener(this));

			// The Wi-Fi-only switch starts enabled only when the update switch is checked.
			setWifiOnlyEnabled(
					((SwitchPreference)findPreference(getResources().getString(R.string.pref_key_enable_update))).
					isChecked());

			findPreference(getResources().getString(R.string.pref_key_enable_update)).
			setOnPreferenceChangeListener(this);
			
			String updatePrefKey = getResources().getString(R.string.pref_key_enable_update);
			// The same key also gets an action runnable that receives the key.
			setActionPreference(updatePrefKey, new UpdateEnabledRunnable(this, updatePrefKey));
		}

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public final boolean onPreferenceChange(Preference pref, Object newValue) {
			SwitchPreference updateEnabledPref = (SwitchPreference)pref;
			Logger.debug("FWUpdateSettings", "updateEnabled: %s", newValue);
			// Acts only when the value actually changes. With checked true and newValue false,
			// disableWifiSettings is true, so the update switch is unchecked and Wi-Fi-only is
			// disabled; with checked false and newValue true, it is false, so both are turned on.
			if(updateEnabledPref.isChecked() != (boolean)newValue) {
				boolean disableWifiSettings = (updateEnabledPref.isChecked() && (!(boolean)newValue));
				updateEnabledPref.setChecked(!disableWifiSettings);
				setWifiOnlyEnabled(!disableWifiSettings);

				String updatePrefKey = getResources().getString(R.string.pref_key_wifi_only);
				SwitchPreference wifiOnlyPref = (SwitchPreference)findPreference(updatePrefKey);

				// Stores Wi-Fi-only as true only while it is both enabled and checked, so turning
				// updates off saves false for it.
				PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().
				putBoolean(updatePrefKey,
						wifiOnlyPref.isEnabled()
						&& wifiOnlyPref.isChecked()).commit();
			}
			// Returning true lets the framework store newValue for the update switch too.
			return true;
		}
	}
}
