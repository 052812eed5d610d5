/*
 * Opens the Google Drive settings screen through the service holder once DriveAuthManager reports
 * authorization; it differs from GoogleDriveSignInCallback only in holding the service holder
 * directly instead of the click listener.
 */
package unnamed;

import com.norletor.kapp.uisettings.CloudServicesGoogleDriveScreen;
import com.norletor.kapp.uisettings.CloudServicesScreen;

public final class GoogleDriveScreenCallback implements DriveAuthManager.AuthCallback {

    final CloudServicesScreen.CloudServicesSettings.GoogleDriveService holder;

    public GoogleDriveScreenCallback(CloudServicesScreen.CloudServicesSettings.GoogleDriveService holder) {
        this.holder = holder;
    }

    @Override
    public final void onAuthorized() {
        holder.launchActivity(CloudServicesGoogleDriveScreen.class);
    }
}
