/*
 * Rebuilds the Evernote notebook picker from the notebook list that the Evernote client passes to
 * its success callback. It turns auto upload on, replaces every checkbox in the notebooks category
 * and the screen's matching list of notebook preferences, and checks the saved notebook or, if
 * that is gone, the default one, storing its guid. Each checkbox reports its changes to the screen
 * itself.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Notebook;
import com.norletor.kapp.R;
import com.norletor.kapp.uisettings.CloudServicesEvernoteScreen;

import java.util.Iterator;
import java.util.List;

public final class CloudServicesEvernoteNotebookCallback extends OnClientCallback {
    final CloudServicesEvernoteScreen screen;

    public CloudServicesEvernoteNotebookCallback(CloudServicesEvernoteScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onSuccess(Object data) {
        List<Notebook> notebooks = (List<Notebook>) data;
        // With no settings fragment there is no preference UI to fill, so the result is dropped
        // and nothing is saved.
        if (screen.getSettingsFragment() != null) {
            PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean(screen.getString(R.string.pref_key_auto_upload), true).commit();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
            String notebook = prefs.getString(screen.getString(R.string.pref_key_upload_services_evernote_notebook), "");
            PreferenceCategory category = (PreferenceCategory) screen.getSettingsFragment().findPreference(screen.getString(R.string.pref_key_upload_services_evernote_notebooks));
            // Category and list are cleared together so each notebook appears once and the list
            // matches what is shown.
            category.removeAll();
            CloudServicesEvernoteScreen.getNotebookPreferences(screen).clear();
            CloudServicesEvernoteScreen.setNotebooks(screen, notebooks);
            // Fall back to the default notebook when the saved one no longer exists
            boolean selectDefault = true;
            Iterator<Notebook> it = CloudServicesEvernoteScreen.getNotebooks(screen).iterator();
            // Only searches for a match and stops at the first notebook whose guid equals the
            // saved one.
            while (true) {
                if (it.hasNext()) {
                    if (notebook.equals(it.next().getGuid())) {
                        selectDefault = false;
                        break;
                    }
                } else {
                    break;
                }
            }

            for (Notebook item : (List<Notebook>) CloudServicesEvernoteScreen.getNotebooks(screen)) {
                CheckBoxPreference preference = new CheckBoxPreference(screen);
                preference.setTitle(item.getName());
                // In fallback mode only the default notebook is checked and its guid saved at
                // once; if no notebook is the default, none is checked and the saved value stays
                // as it was.
                if (selectDefault) {
                    if (item.isDefaultNotebook()) {
                        preference.setChecked(true);
                        notebook = item.getGuid();
                        prefs.edit().putString(screen.getString(R.string.pref_key_upload_services_evernote_notebook), notebook).commit();
                    }
                } else if (notebook.equals(item.getGuid())) {
                    preference.setChecked(true);
                } else {
                    preference.setChecked(false);
                }

                preference.setOnPreferenceChangeListener(screen);
                category.addPreference(preference);
                CloudServicesEvernoteScreen.getNotebookPreferences(screen).add(preference);
            }
        }
    }

    /**
     * Failures are ignored, leaving the picker and saved preferences as they were.
     */
    @Override
    public final void onException(Exception ex) {
    }
}
