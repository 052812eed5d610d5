package com.norletor.kapp.uisettings;

import android.os.Bundle;

import com.norletor.kapp.R;

import unnamed.DeveloperModeChangeListener;
import unnamed.StaticLinkResetListener;

/**
 * Developer mode: the server environment (a subdomain, or an address with its port), the developer
 * encryption key, curve fitting, and whether developer mode stays on after a restart.
 */
public class DeveloperModeScreen extends BaseSettingsActivity {

	@Override
	protected BaseSettingsActivity.SettingsFragment createSettings() {
		return new DeveloperModeSettings();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public static final class DeveloperModeSettings extends BaseSettingsActivity.SettingsFragment {
		@Override
		public void setupPreferences(BaseSettingsActivity activity) {
			addPreferencesFromResource(R.xml.pref_developer_mode);
			// Another server environment has its own static links: the stored one is dropped
			findPreference(getString(R.string.pref_key_developer_mode_subdomain))
					.setOnPreferenceChangeListener(new StaticLinkResetListener(this));
			findPreference("pref_dev_encryption_key").setOnPreferenceChangeListener(new DeveloperModeChangeListener(this));
		}
	}
}
