/*
 * Click handler for a preference that starts Evernote authentication from the settings fragment's
 * activity while the session is not logged in. Once logged in, it has the holder open
 * CloudServicesEvernoteScreen instead.
 */
package unnamed;

import android.preference.Preference;

import com.evernote.client.android.EvernoteSession;
import com.norletor.kapp.uisettings.CloudServicesEvernoteScreen;
import com.norletor.kapp.uisettings.CloudServicesScreen;

public final class EvernoteLoginClickListener implements Preference.OnPreferenceClickListener {

    final CloudServicesScreen.CloudServicesSettings.EvernoteService holder;
    final EvernoteSession session;

    public EvernoteLoginClickListener(CloudServicesScreen.CloudServicesSettings.EvernoteService holder, EvernoteSession session) {
        this.holder = holder;
        this.session = session;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (!session.isLoggedIn()) {
            session.authenticate(holder.settings.getActivity());
        } else {
            holder.launchActivity(CloudServicesEvernoteScreen.class);
        }

        // Returning false reports the click as not handled, leaving the preference's default click
        // handling in place.
        return false;
    }
}
