package com.norletor.kapp.uisettings;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.evernote.edam.type.Notebook;
import com.norletor.kapp.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.CloudServicesEvernoteNotebookCallback;
import unnamed.EvernoteManager;

/** Evernote's settings: signed in or not, auto-upload, and the notebook that uploads go to. */
public class CloudServicesEvernoteScreen extends CloudServicesScreen implements Preference.OnPreferenceChangeListener {
	private List<Notebook> notebooks = new ArrayList<Notebook>();
	private final List<CheckBoxPreference> notebookPreferences = new ArrayList<CheckBoxPreference>();

	public static List<Notebook> getNotebooks(CloudServicesEvernoteScreen screen) {
		return screen.notebooks;
	}

	public static void setNotebooks(CloudServicesEvernoteScreen screen, List<Notebook> notebooks) {
		screen.notebooks = notebooks;
	}

	public static List<CheckBoxPreference> getNotebookPreferences(CloudServicesEvernoteScreen screen) {
		return screen.notebookPreferences;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (EvernoteManager.getSession(this, true).isLoggedIn()) {
			EvernoteManager.getSession(this, true).getClientFactory().createNoteStoreClient()
					.listNotebooks(new CloudServicesEvernoteNotebookCallback(this));
		}
	}

	/** A notebook's box was ticked: it becomes the one notebook uploads go to. */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (!(Boolean) newValue) {
			return false;
		}
		for (int i = 0; i < notebookPreferences.size(); i++) {
			notebookPreferences.get(i).setChecked(notebookPreferences.get(i) == preference);
			if (notebookPreferences.get(i) == preference) {
				PreferenceManager.getDefaultSharedPreferences(this).edit().putString(
						getString(R.string.pref_key_upload_services_evernote_notebook), notebooks.get(i).getGuid()).commit();
			}
		}
		return true;
	}
}
