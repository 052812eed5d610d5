/*
 * Click listener for the send-link preference: if the activity has a viewer URL it logs an
 * analytics event and opens link sharing; otherwise the click does nothing.
 */
package unnamed;

import android.preference.Preference;

import com.norletor.kapp.R;
import com.norletor.kapp.uisettings.SharingSettingsActivity;

public final class SendLinkClickListener implements Preference.OnPreferenceClickListener {
	final SharingSettingsActivity.SharingPreferences settings;
	final SharingSettingsActivity activity;

	public SendLinkClickListener(SharingSettingsActivity.SharingPreferences settings, SharingSettingsActivity activity) {
		this.settings = settings;
		this.activity = activity;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		if (ViewerUrls.hasViewerUrl(this.activity)) {
			AnalyticsEventLogger.trackEvent(this.activity, R.string.action_send_link_clicked);
			SharingSettingsActivity.shareLink(this.activity);
		}

		// The click counts as handled in both cases.
		return true;
	}
}
