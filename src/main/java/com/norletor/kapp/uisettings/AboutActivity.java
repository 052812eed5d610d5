package com.norletor.kapp.uisettings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.norletor.kapp.R;

import java.io.File;

import unnamed.AboutDeveloperModeClickListener;
import unnamed.EncryptedSharedPreferences;
import unnamed.OpenPrimaryLinkListener;
import unnamed.OpenSecondaryLinkListener;
import unnamed.StringCipher;

/**
 * About: the licence and IP pages. Ten quick taps on the app's name (or a developer-mode file on the
 * device) turn developer mode on and open its screen; while it is on, About lists it.
 */
public class AboutActivity extends BaseSettingsActivity {
	private long lastClickTime;
	private int clickCount;

	@Override
	protected BaseSettingsActivity.SettingsFragment createSettings() {
		return new AboutActivityHost();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public static long getLastClickTime(AboutActivity activity) {
		return activity.lastClickTime;
	}

	public static void setLastClickTime(AboutActivity activity, long time) {
		activity.lastClickTime = time;
	}

	public static void incrementClickCount(AboutActivity activity) {
		activity.clickCount++;
	}

	public static int getClickCount(AboutActivity activity) {
		return activity.clickCount;
	}

	public static void setClickCount(AboutActivity activity, int count) {
		activity.clickCount = count;
	}

	public static boolean isDeveloperModeEnabled(AboutActivity activity) {
		return EncryptedSharedPreferences.getInstance(activity).getBoolean(activity.getString(R.string.pref_key_developer_mode_activated), false);
	}

	/** Its presence on the device's storage unlocks developer mode with a single tap. */
	public static File getDeveloperModeFile() {
		return new File(Environment.getExternalStorageDirectory(), "kapp_developer_mode");
	}

	public static void enableDeveloperMode(AboutActivity activity) {
		EncryptedSharedPreferences.getInstance(activity).edit()
				.putBoolean(activity.getString(R.string.pref_key_developer_mode_activated), true).commit();
		StringCipher.loadDeveloperKey();
		activity.startActivity(new Intent(activity, DeveloperModeScreen.class));
	}

	public static final class AboutActivityHost extends BaseSettingsActivity.SettingsFragment {
		@Override
		public void setupPreferences(BaseSettingsActivity activity) {
			AboutActivity aboutActivity = (AboutActivity) activity;

			addPreferencesFromResource(R.xml.pref_about);
			findPreference(getString(R.string.pref_key_about_app))
					.setOnPreferenceClickListener(new AboutDeveloperModeClickListener(this, aboutActivity));
			findPreference(getString(R.string.pref_key_eula)).setOnPreferenceClickListener(new OpenPrimaryLinkListener(this));
			findPreference(getString(R.string.pref_key_ip)).setOnPreferenceClickListener(new OpenSecondaryLinkListener(this));

			String developerModeKey = getString(R.string.pref_key_developer_mode);
			if (AboutActivity.isDeveloperModeEnabled(aboutActivity)) {
				setActivityPreference(developerModeKey, DeveloperModeScreen.class);
			} else {
				getPreferenceScreen().removePreference(findPreference(developerModeKey));
			}
		}
	}
}
