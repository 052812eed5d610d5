/*
 * Handles a tap on the Google Drive entry: with a network it opens the Google Drive settings
 * screen, signing in first through DriveAuthManager when no account is stored, and then refreshes
 * the sign-in summary.
 */
package unnamed;

import android.preference.Preference;
import android.widget.Toast;

import com.norletor.kapp.R;
import com.norletor.kapp.uisettings.CloudServicesGoogleDriveScreen;
import com.norletor.kapp.uisettings.CloudServicesScreen;

public final class GoogleDriveClickListener implements Preference.OnPreferenceClickListener {

    final CloudServicesScreen.CloudServicesSettings.GoogleDriveService holder;
    final Preference summaryPreference;

    public GoogleDriveClickListener(CloudServicesScreen.CloudServicesSettings.GoogleDriveService holder, Preference summaryPreference) {
        this.holder = holder;
        this.summaryPreference = summaryPreference;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Without a network only a toast is shown; nothing is attached and the summary is left
        // unchanged.
        if (!NetworkUtils.isNetworkConnected(holder.settings.getActivity())) {
            Toast.makeText(holder.settings.getActivity(), R.string.esdk__evernote_login_failed, Toast.LENGTH_SHORT).show();
        } else {
            holder.attach(holder.settings.getActivity());
            if (!DriveAuthManager.hasStoredAccount()) {
                holder.driveAuth.authorize(new GoogleDriveSignInCallback(this));
            } else {
                holder.launchActivity(CloudServicesGoogleDriveScreen.class);
            }

            if (summaryPreference != null) {
                // Read right after authorize returns, so it shows the stored-account state at that
                // moment.
                summaryPreference.setSummary(DriveAuthManager.hasStoredAccount() ? R.string.signed_in : R.string.not_signed_in);
            }
        }

        return true;
    }
}
