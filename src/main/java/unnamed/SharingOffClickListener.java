/*
 * Click listener that switches sharing to dynamic links. It checks the dynamic preference,
 * unchecks the static one and hides the send-link group. setChecked does not call change
 * listeners, so no analytics are sent.
 */
package unnamed;

import android.preference.Preference;

import com.norletor.kapp.uisettings.SharingSettingsActivity;

public final class SharingOffClickListener implements Preference.OnPreferenceClickListener {
	final SharingSettingsActivity.SharingPreferences settings;
	final SharingSettingsActivity activity;

	public SharingOffClickListener(SharingSettingsActivity.SharingPreferences settings, SharingSettingsActivity activity) {
		this.settings = settings;
		this.activity = activity;
	}


    @Override
    public final boolean onPreferenceClick(Preference preference) {
	    // Revert back to dynamic links
	    SharingSettingsActivity.getDynamicLinkPref(this.activity).setChecked(true);
	    SharingSettingsActivity.getStaticLinkPref(this.activity).setChecked(false);
	    // removePreference returns false when the group is not present, so a second click changes
	    // nothing.
	    SharingSettingsActivity.getDynamicLinkGroup(this.activity).removePreference(SharingSettingsActivity.getSendLinkGroup(this.activity));
	    return true;
    }
}
