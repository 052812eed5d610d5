package com.norletor.kapp.uisettings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.norletor.kapp.R;
import com.norletor.kapp.screens.DiagnosticsInfoScreen;

import unnamed.AdvancedSettingsChangeListener;
import unnamed.AdvancedSettingsDialogRunnable;
import unnamed.ManualConnectDialogFragment;
import unnamed.PairingAddress;

/**
 * Advanced settings: usage data on or off, connect to a board by its id, the last board's information.
 */
public class AdvancedSettingsActivity extends BaseSettingsActivity implements ManualConnectDialogFragment.ManualConnectListener {

	@Override
	protected BaseSettingsActivity.SettingsFragment createSettings() {
		return new AdvancedSettingsHost();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/** The typed board id goes on as the board's link, as a scanned or tapped link does. */
	@Override
	public void onConnect(String boardId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(new PairingAddress(boardId).toString()));
		intent.setPackage(getPackageName());
		startActivity(intent);
	}

	public static final class AdvancedSettingsHost extends BaseSettingsActivity.SettingsFragment {
		@Override
		public void setupPreferences(BaseSettingsActivity activity) {
			addPreferencesFromResource(R.xml.pref_advanced);
			findPreference(getString(R.string.pref_key_usage_data))
					.setOnPreferenceChangeListener(new AdvancedSettingsChangeListener(this));
			setActionPreference(getString(R.string.pref_key_connect_manually), new AdvancedSettingsDialogRunnable(this));
			setActivityPreference(getString(R.string.pref_key_diagnostics), DiagnosticsInfoScreen.class);
		}
	}
}
