/*
 * Change listener for the dynamic-link switch. Turning it on logs two analytics events, unchecks
 * the static-link preference and removes the send-link group; turning it off puts that group back.
 * The new value is always accepted.
 */
package unnamed;

import android.preference.Preference;
import android.util.Pair;

import com.norletor.kapp.R;
import com.norletor.kapp.uisettings.SharingSettingsActivity;

public final class SharingLinkTypeChangeListener implements Preference.OnPreferenceChangeListener {
	final SharingSettingsActivity.SharingPreferences settings;
	final SharingSettingsActivity activity;

	public SharingLinkTypeChangeListener(SharingSettingsActivity.SharingPreferences settings, SharingSettingsActivity activity) {
		this.settings = settings;
		this.activity = activity;
	}


    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
		// newValue is unboxed as a Boolean, so a null value would throw here.
		if ((Boolean)newValue) {
			Analytics.sendEvent(this.activity, R.string.category_session, R.string.action_settings_switch_links, R.string.label_link_dynamic);
			AnalyticsEventLogger.trackEventWithData(this.activity, R.string.action_switch_link_type, new Pair[]{new Pair(Integer.valueOf(R.string.label_source), settings.getString(R.string.label_source_settings)), new Pair(Integer.valueOf(R.string.label_link_type), settings.getString(R.string.label_link_type_dynamic))});
			// Keeps static and dynamic links exclusive; StaticLinkChangeListener unchecks the
			// dynamic preference when static is switched on.
			SharingSettingsActivity.getStaticLinkPref(this.activity).setChecked(false);
			SharingSettingsActivity.getDynamicLinkGroup(this.activity).removePreference(SharingSettingsActivity.getSendLinkGroup(this.activity));
		} else {
			SharingSettingsActivity.getDynamicLinkGroup(this.activity).addPreference(SharingSettingsActivity.getSendLinkGroup(this.activity));
		}

		return true;
	}
}
