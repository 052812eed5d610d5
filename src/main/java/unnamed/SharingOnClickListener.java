/*
 * Click listener that switches sharing to static links. It checks the static preference, unchecks
 * the dynamic one and shows the send-link group. setChecked does not call change listeners, so no
 * analytics are sent and no static-link lookup starts.
 */
package unnamed;

import android.preference.Preference;

import com.norletor.kapp.uisettings.SharingSettingsActivity;

public final class SharingOnClickListener implements Preference.OnPreferenceClickListener {
	final SharingSettingsActivity.SharingPreferences settings;
	final SharingSettingsActivity activity;

	public SharingOnClickListener(SharingSettingsActivity.SharingPreferences settings, SharingSettingsActivity activity) {
		this.settings = settings;
		this.activity = activity;
	}

    @Override
    public final boolean onPreferenceClick(Preference preference) {
	    // Revert back to static linking
	    SharingSettingsActivity.getStaticLinkPref(this.activity).setChecked(true);
	    SharingSettingsActivity.getDynamicLinkPref(this.activity).setChecked(false);
	    // addPreference returns early if the group is already there, so the group is not added
	    // twice.
	    SharingSettingsActivity.getDynamicLinkGroup(this.activity).addPreference(SharingSettingsActivity.getSendLinkGroup(this.activity));
	    return true;
	}
}
