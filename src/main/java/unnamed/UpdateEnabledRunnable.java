/*
 * Deferred handler for the update switch: it reads the stored switch value, sends an on or off
 * analytics event and applies the value to the wifi-only setting.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import com.norletor.kapp.R;
import com.norletor.kapp.updater.settings.FirmwareUpdateSettingsScreen;

public final class UpdateEnabledRunnable implements Runnable {
	final FirmwareUpdateSettingsScreen.FirmwareSettingsPreferences settingsScreen;
	final String preferenceKey;

	public UpdateEnabledRunnable(FirmwareUpdateSettingsScreen.FirmwareSettingsPreferences settingsScreen, String preferenceKey) {
		this.settingsScreen = settingsScreen;
		this.preferenceKey = preferenceKey;
	}

	@Override
	public final void run() {
		// Read from default shared preferences rather than from the preference object; a missing
		// key reads as false, so the event then reports off.
		boolean updateEnabled = PreferenceManager.getDefaultSharedPreferences(this.settingsScreen.getActivity()).getBoolean(this.preferenceKey, false);
		Logger.debug("FWUpdateSettings", "runOnClick updateEnabled: %s", Boolean.valueOf(updateEnabled));
		Analytics.sendEvent(this.settingsScreen.getActivity(), R.string.category_update, R.string.action_wifi_switch, updateEnabled ?R.string.label_update_on:R.string.label_update_off);
		FirmwareUpdateSettingsScreen.FirmwareSettingsPreferences.applyWifiOnlyState(this.settingsScreen, updateEnabled);
	}
}
