package unnamed;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;
import com.norletor.kapp.App;
import com.norletor.kapp.R;

/**
 * Runs the Google Drive sign-in chain: Play services check, GET_ACCOUNTS permission, account
 * picker, then token fetch. Results from those screens must be forwarded to onActivityResult for
 * the chain to continue.
 */
public class DriveAuthManager {

    /**
     * Only the first scope is passed to the token task.
     */
    static final String[] SCOPES = {DriveScopes.DRIVE};
    private static final String TAG = DriveAuthManager.class.getSimpleName();

    //keeps reference to this manager's google account
    static GoogleAccountCredential credential;
    public CloudExporter.ExportListener exportListener;
    public DriveAuthManager.AuthCallback callback;
    private Activity activity;

    public DriveAuthManager(Activity activity) {
        this.activity = activity;
    }

    public static void initCredential(Context context) {
        // Starts the initializer on a new thread and returns at once; nothing here waits for it to
        // finish.
        new Thread(new CredentialInitializer(context)).start();
    }

    /**
     * returns true if both the account name and the account token
     * are stored in the preferences, otherwise false
     */
    public static boolean hasStoredAccount() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        String acc = settings.getString("accountName", null);
        // An empty string counts as missing, the same as an absent key.
        boolean hasSavedAcc = !TextUtils.isEmpty(acc);
        String tok = settings.getString("accountToken", null);
        boolean hasSavedToken = !TextUtils.isEmpty(tok);

        return (hasSavedAcc && hasSavedToken);
    }

    /**
     * us this method get the google account credential
     *
     * @return GoogleAccountCredential
     */
    public static GoogleAccountCredential getCredential() {
        // authorize and onActivityResult call into this credential directly, so it must be set
        // before either of them runs.
        return credential;
    }

    /**
     * Call this method in an {@link Activity}'s onActivity result method.
     * Manager related activity results to keep in sync.
     *
     * @param requestCode the code to be used when receiving feedback from other activity that was launched
     * @param resultCode  the result code from the other activity;
     *                    {@code Activity.RESULT_CANCELED} indicates the other app was canceled by user
     * @param data        data from other activity
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharedPreferences settings;
        boolean goAuthorize = true;

        // 1000 is the account picker, 1001 is user-recoverable authorization, and 1002 is the Play
        // services error dialog. 1003, the permission request, falls to default and does nothing
        // here.
        switch (requestCode) {
            // account picker
            case 1000:
                if ((resultCode == Activity.RESULT_OK || requestCode == 1) &&
                        data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        //save the email to preference
                        settings = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
                        // commit writes synchronously, so the name is stored before authorize runs
                        // below.
                        settings.edit()
                                .putString("accountName", accountName)
                                .commit();
                        //set account name in credential
                        credential.setSelectedAccountName(accountName);
                        //no callback: set the flag so that the upload continues on resume
                        if (callback == null) {
                            // With a null callback, authorize fetches no token, so this flag is
                            // the only record that an upload should continue.
                            settings = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
                            settings.edit().putBoolean("CONTINUE_AFTER_RESUME", true).commit();
                        }
                        // An account is now selected, so this pass goes straight to the token
                        // step.
                        authorize(callback);
                    }
                }
                // The picker branch has already called authorize or was cancelled; this prevents a
                // second call below.
                goAuthorize = false;
                break;

            // user-recoverable authorization
            case 1001:
                // Retry the whole authorization only if the user granted access; on cancel, stop.
                goAuthorize = resultCode == Activity.RESULT_OK;
                break;

            // success/failure about play services to setup Drive API
            case 1002:
                if (resultCode == Activity.RESULT_OK) {
                    authorize(callback);
                }
                // Already authorized above on success, so skip the shared call below.
                goAuthorize = false;
                break;

            default:
                goAuthorize = false;
                break;
        }

        if (goAuthorize) {
            authorize(callback);
        }
    }

    /**
     * Authorize to google account
     *
     * @param callback the callback that will run after authentication succeeded
     */
    public final void authorize(AuthCallback callback) {
        // Stored first so that a later onActivityResult can resume with the same callback.
        this.callback = callback;

        // Check that Google Play services is available
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int gPSConnState = apiAvailability.isGooglePlayServicesAvailable(App.getInstance());
        boolean isPlayServiceAvailable = gPSConnState == ConnectionResult.SUCCESS;
        // If the error cannot be resolved or there is no activity, nothing further happens and the
        // callback never runs.
        if (!isPlayServiceAvailable) {
            GoogleApiAvailability gAI = GoogleApiAvailability.getInstance();
            int status = gAI.isGooglePlayServicesAvailable(App.getInstance());
            final boolean canResolve = gAI.isUserResolvableError(status);
            final Activity finalTempActivity = activity;
            if (canResolve && finalTempActivity != null) {
                // The dialog's result returns as request 1002, which re-runs authorize on
                // RESULT_OK.
                gAI.getErrorDialog(finalTempActivity, status, 1002).show();
            }
        } else {
            if (credential.getSelectedAccountName() == null) {
                // check whether the GET_ACCOUNTS permission is granted
                Context context = App.getInstance();
                String[] permissions = {Manifest.permission.GET_ACCOUNTS};
                boolean showPickerOrProceedAuthentication = true;
                for (String permission : permissions) {
                    if (permission == null) {
                        throw new IllegalArgumentException("permission is null");
                    }
                    if (context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                            != PackageManager.PERMISSION_GRANTED) {
                        // A single missing permission is enough to stop and ask.
                        showPickerOrProceedAuthentication = false;
                        break;
                    }
                }
                if (showPickerOrProceedAuthentication) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
                    String accountName = settings.getString("accountName", null);
                    // A stored name is used instead of showing the picker.
                    if (accountName != null) {
                        credential.setSelectedAccountName(accountName);
                    }
                    if (credential.getSelectedAccountName() != null) {
                        // The recursion ends because the selected name is now non-null, so the
                        // next pass takes the token branch.
                        authorize(callback);
                    } else {
                        if (activity != null) {
                            // The picker result returns as request 1000.
                            activity.startActivityForResult(credential.newChooseAccountIntent(), 1000);
                        }
                    }
                } else {
                    // activity is dereferenced here, so it must be non-null on this path, unlike
                    // the picker branch.
                    PermissionRequester.request(
                            activity,
                            activity.getString(R.string.google_drive_permission),
                            android.R.string.ok,
                            android.R.string.cancel,
                            1003, Manifest.permission.GET_ACCOUNTS);
                }
            } else {
                // account already selected, so fetch the auth token right away.
                if (callback != null) {
                    // With a null callback no token is fetched.
                    new AuthTokenTask(this, callback, activity, SCOPES[0]).execute();
                }
            }
        }
    }

    /**
     * Clears both the credential selection and the stored name and token, so hasStoredAccount
     * returns false afterwards. Does nothing while credential is null.
     */
    public final void signOut() {
        if (credential != null) {
            credential.setSelectedAccount(null);
            credential.setSelectedAccountName(null);
            callback = null;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            settings.edit()
                    .putString("accountName", null)
                    .putString("accountToken", null)
                    .commit();
        }
    }

    public interface AuthCallback {
        void onAuthorized();
    }
}
