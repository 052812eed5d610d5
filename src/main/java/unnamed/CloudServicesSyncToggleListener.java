/*
 * Makes the toggled cloud service the manager's selected service when its checkbox is turned on,
 * and clears the selection when it is turned off.
 */
package unnamed;

import android.preference.Preference;

import com.norletor.kapp.uisettings.CloudServicesScreen;

public final class CloudServicesSyncToggleListener implements Preference.OnPreferenceChangeListener {

    final CloudServicesScreen.CloudServicesSettings.AbstractCloudService holder;

    public CloudServicesSyncToggleListener(CloudServicesScreen.CloudServicesSettings.AbstractCloudService holder) {
        this.holder = holder;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast assumes a two-state preference; returning true lets it store the new value.
        if ((Boolean) newValue) {
            CloudServicesScreen.CloudServicesSettings.getManager(holder.settings).updateSelection(holder.cloudId());
        } else {
            CloudServicesScreen.CloudServicesSettings.getManager(holder.settings).updateSelection((String) null);
        }

        return true;
    }
}
