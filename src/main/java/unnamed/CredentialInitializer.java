/*
 * Builds a Google OAuth2 account credential for the DriveAuthManager scopes, with exponential
 * back-off on retried requests, and stores it in DriveAuthManager's shared static field when run.
 */
package unnamed;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.Arrays;

final class CredentialInitializer implements Runnable {
    final Context context;

    CredentialInitializer(Context context) {
        this.context = context;
    }

    public final void run() {
        DriveAuthManager.credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(DriveAuthManager.SCOPES)).setBackOff(new ExponentialBackOff());
    }
}
