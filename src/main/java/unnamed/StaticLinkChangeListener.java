/*
 * Change listener for the static-link switch. Turning it on logs analytics, unchecks the
 * dynamic-link preference and shows the send-link group. If the session settings have no static
 * link yet, it also starts a board refresh against the service URL resolved from the settings'
 * subdomain; FirmwareCheckCallback and ShowSummaryRunnable carry the result back to the screen.
 * Turning it off hides the send-link group.
 */
package unnamed;

import android.preference.Preference;
import android.util.Pair;

import com.norletor.kapp.R;
import com.norletor.kapp.uisettings.SharingSettingsActivity;

public final class StaticLinkChangeListener implements Preference.OnPreferenceChangeListener {
	final SharingSettingsActivity.SharingPreferences settings;
	final SharingSettingsActivity activity;

	public StaticLinkChangeListener(SharingSettingsActivity.SharingPreferences settings, SharingSettingsActivity activity) {
		this.settings = settings;
		this.activity = activity;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		if ((Boolean)newValue) {
			Analytics.sendEvent(this.activity, R.string.category_session, R.string.action_settings_switch_links, R.string.label_link_static);
			AnalyticsEventLogger.trackEventWithData(this.activity, R.string.action_switch_link_type, new Pair(Integer.valueOf(R.string.label_source), this.settings.getString(R.string.label_source_settings)), new Pair(Integer.valueOf(R.string.label_link_type), this.settings.getString(R.string.label_link_type_static)));
			SharingSettingsActivity.getDynamicLinkPref(this.activity).setChecked(false);
			SharingSettingsActivity.getDynamicLinkGroup(this.activity).addPreference(SharingSettingsActivity.getSendLinkGroup(this.activity));
			// This local shadows the settings field for the rest of the branch.
			SessionManager.SessionSettings settings = SessionManager.SessionManagerHolder.getInstance().getSettings();
			if (settings.staticLink == null) {
				String serviceUrl = new ServiceAddressResolver(AppContext.Holder.getInstance().isDebuggable()).resolveServiceUrl(settings.subdomain);
				// No reference to the task is kept, so the callback is the only route for its
				// result.
				new BoardRefreshTask(serviceUrl, new FirmwareCheckCallback(this, serviceUrl));
			}
		} else {
			SharingSettingsActivity.getDynamicLinkGroup(this.activity).removePreference(SharingSettingsActivity.getSendLinkGroup(this.activity));
		}

		return true;
	}
}
