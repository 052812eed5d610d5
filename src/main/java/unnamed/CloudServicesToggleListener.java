/*
 * Signs the cloud manager in or out as the preference is switched on or off, and always accepts
 * the change.
 */
package unnamed;

import android.preference.Preference;

import com.norletor.kapp.uisettings.CloudServicesScreen;

public final class CloudServicesToggleListener implements Preference.OnPreferenceChangeListener {

    final CloudServicesScreen.CloudServicesSettings fragment;

    public CloudServicesToggleListener(CloudServicesScreen.CloudServicesSettings fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if ((Boolean) newValue) {
            // Sign-in is skipped when the manager already reports a session, and is given the
            // fragment's current activity.
            if (!CloudServicesScreen.CloudServicesSettings.getManager(fragment).isSignedIn()) {
                CloudServicesScreen.CloudServicesSettings.getManager(fragment).signIn(fragment.getActivity());
            }
        } else {
            CloudServicesScreen.CloudServicesSettings.getManager(fragment).signOut();
        }

        return true;
    }
}
