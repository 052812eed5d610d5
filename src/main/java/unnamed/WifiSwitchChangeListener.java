/*
 * Change listener for the wifi-only switch that only sends an analytics event and always accepts
 * the change.
 */
package unnamed;

import android.preference.Preference;

import com.norletor.kapp.R;
import com.norletor.kapp.updater.settings.FirmwareUpdateSettingsScreen;

public final class WifiSwitchChangeListener implements Preference.OnPreferenceChangeListener {
	final FirmwareUpdateSettingsScreen.FirmwareSettingsPreferences settingsScreen;

	public WifiSwitchChangeListener(FirmwareUpdateSettingsScreen.FirmwareSettingsPreferences settingsScreen) {
		this.settingsScreen = settingsScreen;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		// isChecked still shows the old state while the listener runs, so turning a checked switch
		// off is reported as wifi off, and the reverse as on.
		Analytics.sendEvent(this.settingsScreen.getActivity(), R.string.category_update, R.string.action_wifi_switch, FirmwareUpdateSettingsScreen.FirmwareSettingsPreferences.getWifiOnlyPref(this.settingsScreen).isChecked()?R.string.label_wifi_off:R.string.label_wifi_on);
		return true;
	}
}
