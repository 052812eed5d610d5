/*
 * Builds the app's main settings screen. The activity supplies its fragment through
 * createSettings, and that fragment's setupPreferences loads the settings XML and binds each keyed
 * entry to a web link, an activity to launch or an action runnable. The NFC tutorial entry is
 * removed when the device has no NFC adapter; otherwise it opens the NFC guide. Opening the screen
 * also logs an analytics event and turns on the action bar's up navigation.
 */
package com.norletor.kapp.uisettings;

import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.norletor.kapp.NFCGuideActivity;
import com.norletor.kapp.R;
import com.norletor.kapp.TutorialActivity;

import unnamed.AnalyticsEventLogger;
import unnamed.AppUtils;
import unnamed.SettingsActivityRunnable;
import unnamed.ViewerUrls;

public class SettingsActivity extends BaseSettingsActivity {

	@Override
	public BaseSettingsActivity.SettingsFragment createSettings() {
		// Subclasses such as the firmware update settings screen override this to show a different
		// fragment on the same activity.
		return new SettingsPreferences();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		AnalyticsEventLogger.logEvent(this, R.string.action_settings_opened);
	}

	public static final class SettingsPreferences extends BaseSettingsActivity.SettingsFragment {
		@Override
		public final void setupPreferences(BaseSettingsActivity activity) {
			// The cast requires the host to be SettingsActivity or a subclass; any other host
			// throws ClassCastException here.
			SettingsActivity settingsActivity = (SettingsActivity) activity;

			// The XML must be loaded first, because every key looked up below comes from it.
			addPreferencesFromResource(R.xml.pref_settings);

			setUrlPreference(getString(R.string.pref_key_online_help),
					ViewerUrls.getHelpUri(null, null, null).toString(), getString(R.string.help), true);
			setUrlPreference(getString(R.string.pref_key_where_to_buy),
					ViewerUrls.getResellerUri().toString(), getString(R.string.where_to_buy), true);

			setActivityPreference(getString(R.string.pref_key_intro_tutorial), TutorialActivity.class);

			// Don't offer NFC Help if there's no NFC adapter on this device.
			if (NfcAdapter.getDefaultAdapter(settingsActivity) == null) {
				// The entry is removed from whichever group contains it, found by searching down
				// from the preference screen.
				Preference nfcTutorialPref = findPreference(getString(R.string.pref_key_nfc_tutorial));
				PreferenceGroup parent = AppUtils.findParentPreferenceGroup(
						getPreferenceScreen(), nfcTutorialPref);
				parent.removePreference(nfcTutorialPref);
			} else {
				setActivityPreference(getString(R.string.pref_key_nfc_tutorial), NFCGuideActivity.class);
			}
			setActivityPreference(getString(R.string.pref_key_about), AboutActivity.class);

			setActivityPreference(getString(R.string.pref_key_upload_services), CloudServicesScreen.class);
			// Feedback and support runs a runnable that receives both this fragment and the
			// activity, rather than opening an activity.
			setActionPreference(getString(R.string.pref_key_feedback_support),
					new SettingsActivityRunnable(this, settingsActivity));

			setActivityPreference(getString(R.string.pref_key_advanced_settings), AdvancedSettingsActivity.class);
			setActivityPreference(getString(R.string.pref_key_sharing), SharingSettingsActivity.class);

		}

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
	}

}
