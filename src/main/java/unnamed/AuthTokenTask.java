/*
 * Fetches an OAuth2 access token for one scope off the main thread, then saves it to the app's
 * default shared preferences and notifies a callback. Failures never reach onPostExecute as
 * exceptions; they become a null result. A user-recoverable failure is handed to the UI thread
 * through RecoverableAuthRunnable when an activity is set. Any other failure, or a recoverable one
 * with no activity, signs the user out through the auth manager.
 */
package unnamed;

import android.accounts.Account;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.norletor.kapp.App;

class AuthTokenTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = AuthTokenTask.class.getSimpleName();
    private DriveAuthManager authManager;
    private DriveAuthManager.AuthCallback callback;
    private String scope;
    /**
     * Package-visible so RecoverableAuthRunnable can start the recovery screen from it; a null
     * activity turns recoverable failures into a sign-out.
     */
    Activity activity;

    AuthTokenTask(DriveAuthManager authManager, DriveAuthManager.AuthCallback callback, Activity activity, String scope) {
        this.authManager = authManager;
        this.callback = callback;
        this.activity = activity;
        this.scope = scope;
    }

    private String fetchToken() {
        try {
            GoogleAccountCredential credential = DriveAuthManager.getCredential();
            Account account = credential.getSelectedAccount();
            // The scope gets the "oauth2:" prefix GoogleAuthUtil expects, so a scope S is
            // requested as "oauth2:S".
            return GoogleAuthUtil.getToken(
                    App.getInstance(),
                    account,
                    "oauth2:" + scope);

        } catch (UserRecoverableAuthException e) {
            if (activity != null) {
                // Start the user-recoverable authentication activity
                activity.runOnUiThread(new RecoverableAuthRunnable(this, e));
            } else {
                Logger.warn(TAG, "no activity assigned. log out");
                authManager.signOut();
            }

        } catch (Exception e) {
            Logger.warn(TAG, "error during getting the auth token. log out \n" + e);
            authManager.signOut();
        }
        return null;
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchToken();
    }

    @Override
    protected void onPostExecute(String token) {
        super.onPostExecute(token);
        // A null or empty token, or a missing callback, skips both the save and the notification;
        // commit writes synchronously, so the token is stored before onAuthorized runs.
        if (!TextUtils.isEmpty(token) && callback != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            settings.edit()
                    .putString("accountToken", token)
                    .commit();
            callback.onAuthorized();
        }
    }

}
