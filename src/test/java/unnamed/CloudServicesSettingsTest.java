package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.evernote.client.android.EvernoteOAuthActivity;
import com.norletor.kapp.R;
import com.norletor.kapp.uisettings.CloudServicesEvernoteScreen;
import com.norletor.kapp.uisettings.CloudServicesGoogleDriveScreen;
import com.norletor.kapp.uisettings.CloudServicesScreen;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import server.EvernoteService;

/**
 * Tests the Evernote and Google Drive settings screens: signing in, picking an upload target,
 * keeping choices on a new screen, and signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesSettingsTest {
    private HttpServer server;
    private final EvernoteService evernote = new EvernoteService();
    /**
     * The screens are fields so teardown can close whichever ones the test opened.
     */
    private ActivityController<CloudServicesEvernoteScreen> controller, again;
    private ActivityController<EvernoteOAuthActivity> oauth;
    private ActivityController<? extends CloudServicesScreen> list, drive, driveAgain;

    @Before
    public void startTheEvernoteService() throws Exception {
        server = Pages.startEvernote(evernote);
    }

    @After
    public void closeTheScreensAndTheService() {
        for (ActivityController<?> screen : new ActivityController<?>[] {controller, again, oauth, list, drive, driveAgain})
            if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        server.stop(0);
    }

    @Test
    public void evernoteSettingsSignInPickTheNotebookAndAutoUploadKeepThemAndSignOut() throws Exception {
        // The account has two notebooks: index 0 is "Personal" and index 1 is "Work".
        EvernoteService.Account account = Pages.evernoteAccount(evernote, server, "Personal", "Work");
        controller = Robolectric.buildActivity(CloudServicesEvernoteScreen.class).setup();
        CloudServicesEvernoteScreen screen = controller.get();
        CheckBoxPreference signedIn = (CheckBoxPreference) screen.getSettingsFragment().findPreference("signed_in");
        assertFalse(signedIn.isChecked());

        // Ticking "signed in" opens Evernote's sign-in screen; its answer shows the account's notebooks
        signedIn.getOnPreferenceChangeListener().onPreferenceChange(signedIn, true);
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        // The sign-in activity is started with the screen's own intent and finishes on its own
        // against the local service.
        oauth = Robolectric.buildActivity(EvernoteOAuthActivity.class, signIn.intent).setup();
        BoardLinkTest.await(() -> oauth.get().isFinishing());
        // The sign-in result is handed back to the settings screen by hand.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        // Pausing and resuming the screen makes it re-read the signed-in state.
        controller.pause().resume();
        assertTrue(signedIn.isChecked());
        PreferenceCategory notebooks = (PreferenceCategory) screen.getSettingsFragment()
                .findPreference(screen.getString(R.string.pref_key_upload_services_evernote_notebooks));
        BoardLinkTest.await(() -> notebooks.getPreferenceCount() == 2);
        // With no notebook picked yet, the first one shows as checked.
        assertTrue(((CheckBoxPreference) notebooks.getPreference(0)).isChecked());

        // Pick "Work" and auto-upload
        CheckBoxPreference work = (CheckBoxPreference) notebooks.getPreference(1);
        // The box is checked only if the listener accepts the change, which is what a tap would
        // do.
        if (work.getOnPreferenceChangeListener().onPreferenceChange(work, true)) work.setChecked(true);
        CheckBoxPreference autoUpload = (CheckBoxPreference) screen.getSettingsFragment().findPreference("auto_upload");
        autoUpload.getOnPreferenceChangeListener().onPreferenceChange(autoUpload, true);
        // The first screen is destroyed so the next one can only show what was stored.
        controller.pause().stop().destroy();

        // A new screen keeps the choices
        again = Robolectric.buildActivity(CloudServicesEvernoteScreen.class).setup();
        PreferenceCategory shown = (PreferenceCategory) again.get().getSettingsFragment()
                .findPreference(screen.getString(R.string.pref_key_upload_services_evernote_notebooks));
        BoardLinkTest.await(() -> shown.getPreferenceCount() == 2);
        // Picking "Work" unchecks "Personal": only one notebook is shown as chosen.
        assertFalse(((CheckBoxPreference) shown.getPreference(0)).isChecked());
        assertTrue(((CheckBoxPreference) shown.getPreference(1)).isChecked());
        assertTrue(((CheckBoxPreference) again.get().getSettingsFragment().findPreference("auto_upload")).isChecked());
        // The stored choice is the notebook's guid, not its name.
        assertEquals(account.notebooks.get(1).getString("guid"), PreferenceManager.getDefaultSharedPreferences(screen)
                .getString(screen.getString(R.string.pref_key_upload_services_evernote_notebook), null));
        // Turning on auto-upload on this screen makes Evernote the upload service.
        assertEquals("evernote", PreferenceManager.getDefaultSharedPreferences(screen)
                .getString(CloudServicesScreen.CloudServicesSettings.KEY_UPLOAD_SERVICE, null));

        // Unticking "signed in" signs out
        CheckBoxPreference signedInAgain = (CheckBoxPreference) again.get().getSettingsFragment().findPreference("signed_in");
        signedInAgain.getOnPreferenceChangeListener().onPreferenceChange(signedInAgain, false);
        again.pause().resume();
        assertFalse(signedInAgain.isChecked());
    }

    @Test
    public void driveSettingsSignInFromTheListPickAutoUploadKeepThemAndSignOut() throws Exception {
        // An account plus the GET_ACCOUNTS permission let the Drive credential be built. Clearing
        // its selected account makes the test start signed out.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ann@example.org", "com.google"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        BoardLinkTest.await(() -> DriveAuthManager.getCredential() != null);
        DriveAuthManager.getCredential().setSelectedAccount(null);
        list = Robolectric.buildActivity(CloudServicesScreen.class).setup();
        CloudServicesScreen services = list.get();
        Preference googleDrive = services.getSettingsFragment().findPreference("google_drive");
        assertEquals(services.getString(R.string.not_signed_in), googleDrive.getSummary());

        // Clicking Drive, signed out, asks for the account; the picked account signs in and opens Drive's screen
        googleDrive.getOnPreferenceClickListener().onPreferenceClick(googleDrive);
        // The picker's result carries the chosen account name, which is what signs in.
        Intent picker = shadowOf(services).getNextStartedActivity();
        shadowOf(services).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.org"));
        // Drive's screen is opened only after sign-in completes, so the test waits for it to
        // start.
        BoardLinkTest.await(() -> shadowOf(services).peekNextStartedActivity() != null);
        Intent opened = shadowOf(services).getNextStartedActivity();
        assertEquals(CloudServicesGoogleDriveScreen.class.getName(), opened.getComponent().getClassName());
        drive = Robolectric.buildActivity(CloudServicesGoogleDriveScreen.class, opened).setup();
        assertTrue(((CheckBoxPreference) drive.get().getSettingsFragment().findPreference("signed_in")).isChecked());

        // Pick Drive for auto-upload; a new screen and the list keep it
        CheckBoxPreference autoUpload = (CheckBoxPreference) drive.get().getSettingsFragment().findPreference("auto_upload");
        autoUpload.getOnPreferenceChangeListener().onPreferenceChange(autoUpload, true);
        drive.pause().stop().destroy();
        driveAgain = Robolectric.buildActivity(CloudServicesGoogleDriveScreen.class).setup();
        CheckBoxPreference signedIn = (CheckBoxPreference) driveAgain.get().getSettingsFragment().findPreference("signed_in");
        assertTrue(signedIn.isChecked());
        assertTrue(((CheckBoxPreference) driveAgain.get().getSettingsFragment().findPreference("auto_upload")).isChecked());
        assertEquals("google_drive", PreferenceManager.getDefaultSharedPreferences(services)
                .getString(CloudServicesScreen.CloudServicesSettings.KEY_UPLOAD_SERVICE, null));
        // The list refreshes the Drive summary when it resumes.
        list.pause().resume();
        assertEquals(services.getString(R.string.signed_in), googleDrive.getSummary());

        // Unticking "signed in" signs out, on the screen and on the list
        signedIn.getOnPreferenceChangeListener().onPreferenceChange(signedIn, false);
        driveAgain.pause().resume();
        assertFalse(signedIn.isChecked());
        list.pause().resume();
        assertEquals(services.getString(R.string.not_signed_in), googleDrive.getSummary());
    }
}
