/*
 * Opens the Google Drive settings screen after a sign-in started by GoogleDriveClickListener
 * succeeds, reaching the service holder through that listener.
 */
package unnamed;

import com.norletor.kapp.uisettings.CloudServicesGoogleDriveScreen;

final class GoogleDriveSignInCallback implements DriveAuthManager.AuthCallback {
    final GoogleDriveClickListener listener;

    GoogleDriveSignInCallback(GoogleDriveClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onAuthorized() {
        listener.holder.launchActivity(CloudServicesGoogleDriveScreen.class);
    }
}
