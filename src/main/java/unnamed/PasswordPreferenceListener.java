/*
 * Reacts to a password preference change by logging an analytics event and then showing the new
 * password as the preference summary.
 */
package unnamed;

import android.preference.Preference;
import android.text.TextUtils;
import android.util.Pair;

import com.norletor.kapp.R;

final class PasswordPreferenceListener implements Preference.OnPreferenceChangeListener {
    final unnamed.SharingOptionsFragment owner;

    PasswordPreferenceListener(unnamed.SharingOptionsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        unnamed.AppContext appContext = unnamed.AppContext.Holder.getInstance();
        // The event carries one pair that tags the change as coming from the sharing options
        // screen.
        Pair[] data = new Pair[]{
                new Pair(Integer.valueOf(R.string.label_source), appContext.getString(R.string.label_source_sharing_options))
        };
        AnalyticsEventLogger.trackEventWithData(unnamed.AppContext.Holder.getInstance().context,
                R.string.action_change_password, data);

        String password = (String) newValue;
        // A null or empty password shows the no_password text instead; returning true lets the
        // preference keep the new value.
        preference.setSummary(!TextUtils.isEmpty(password) ? (String) newValue : owner.getString(R.string.no_password));
        return true;
    }
}
