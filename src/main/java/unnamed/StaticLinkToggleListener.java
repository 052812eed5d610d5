/*
 * Handles the static-link switch. Turning it on logs an analytics event and clears the
 * dynamic-link preference. When no usable static link is stored, it also sets up a
 * BoardRefreshTask whose callback saves a link through resolveLink. Turning the switch off does
 * nothing here.
 */
package unnamed;

import android.preference.Preference;
import android.util.Pair;

import com.norletor.kapp.R;

final class StaticLinkToggleListener implements Preference.OnPreferenceChangeListener {
    final unnamed.SharingOptionsFragment owner;

    StaticLinkToggleListener(unnamed.SharingOptionsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean state = (Boolean)newValue;
        if (state) {
            unnamed.AppContext context = unnamed.AppContext.Holder.getInstance();
            AnalyticsEventLogger.trackEventWithData(context.context,
                    R.string.action_switch_link_type,
                    new Pair(Integer.valueOf(R.string.label_source),
                            context.getString(R.string.label_source_sharing_options)),
                    new Pair(Integer.valueOf(R.string.label_link_type),
                            context.getString(R.string.label_link_type_static))
            );
            owner.dynamicLinkPref.setChecked(false);
            unnamed.SessionManager.SessionSettings settings = unnamed.SessionManager.SessionManagerHolder.getInstance().getSettings();
            // staticLink is also null when the stored link belongs to another subdomain's service
            // URL, so such a link is treated as missing.
            if(settings.staticLink == null) {
                Object environments = ServiceAddressResolver.environments;
                unnamed.AppContext.Holder.getInstance();
                ServiceAddressResolver addressResolver = new ServiceAddressResolver(unnamed.AppContext.isDebuggable());
                String serverUrl = addressResolver.resolveServiceUrl(settings.subdomain);
                unnamed.ShortLinkCallback callback = new unnamed.ShortLinkCallback(this, serverUrl);
                new BoardRefreshTask(serverUrl, callback);
            }
        }
        // Returns true in both cases, so the switch keeps the new value.
        return true;
    }
}
