package com.norletor.kapp.uisettings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import unnamed.EncryptedSharedPreferences;
import unnamed.OpenLinkRunnable;
import unnamed.RunnablePreferenceClickListener;
import unnamed.StartActivityRunnable;

/**
 * A settings screen: hosts the fragment made by {@link #createSettings()}. Its preferences persist to the
 * default store; the Private* ones to the app's private store ({@link EncryptedSharedPreferences}).
 */
public abstract class BaseSettingsActivity extends Activity {

	protected abstract SettingsFragment createSettings();

	public static String getPreferenceString(Context context, int keyResId, String def) {
		return EncryptedSharedPreferences.getInstance(context).getString(context.getString(keyResId), def);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, createSettings()).commit();
		}
	}

	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}

	public abstract static class SettingsFragment extends PreferenceFragment {
		public abstract void setupPreferences(BaseSettingsActivity activity);

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setupPreferences((BaseSettingsActivity) getActivity());
		}

		public void setUrlPreference(String key, String url, String title, boolean external) {
			setActionPreference(key, new OpenLinkRunnable((BaseSettingsActivity) getActivity(), external, url, title));
		}

		public void setActivityPreference(String key, Class target) {
			setActionPreference(key, new StartActivityRunnable((BaseSettingsActivity) getActivity(), target));
		}

		public void setActionPreference(String key, Runnable action) {
			findPreference(key).setOnPreferenceClickListener(
					new RunnablePreferenceClickListener((BaseSettingsActivity) getActivity(), action));
		}
	}
}
