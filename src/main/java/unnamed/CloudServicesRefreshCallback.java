/*
 * Enables the Google Drive service on its holder once DriveAuthManager reports a successful
 * authorization; unlike the other Drive callbacks, it opens no screen.
 */
package unnamed;

import com.norletor.kapp.uisettings.CloudServicesScreen;

public final class CloudServicesRefreshCallback implements DriveAuthManager.AuthCallback {
    final CloudServicesScreen.CloudServicesSettings.GoogleDriveService holder;

    public CloudServicesRefreshCallback(CloudServicesScreen.CloudServicesSettings.GoogleDriveService holder) {
        this.holder = holder;
    }

    @Override
    public final void onAuthorized() {
        holder.enableService();
    }
}
