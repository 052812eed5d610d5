package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.evernote.client.android.EvernoteOAuthActivity;
import com.norletor.kapp.R;
import com.norletor.kapp.uisettings.CloudServicesEvernoteScreen;
import com.norletor.kapp.uisettings.CloudServicesScreen;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import server.EvernoteService;

@RunWith(RobolectricTestRunner.class)
public class CloudServicesSettingsTest {
    private HttpServer server;
    private final EvernoteService evernote = new EvernoteService();
    private ActivityController<CloudServicesEvernoteScreen> controller, again;
    private ActivityController<EvernoteOAuthActivity> oauth;

    @Before
    public void startTheEvernoteService() throws Exception {
        server = Pages.startEvernote(evernote);
    }

    @After
    public void closeTheScreensAndTheService() {
        for (ActivityController<?> screen : new ActivityController<?>[] {controller, again, oauth})
            if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        server.stop(0);
    }

    @Test
    public void evernoteSettingsSignInPickTheNotebookAndAutoUploadKeepThemAndSignOut() throws Exception {
        EvernoteService.Account account = Pages.evernoteAccount(evernote, server, "Personal", "Work");
        controller = Robolectric.buildActivity(CloudServicesEvernoteScreen.class).setup();
        CloudServicesEvernoteScreen screen = controller.get();
        CheckBoxPreference signedIn = (CheckBoxPreference) screen.getSettingsFragment().findPreference("signed_in");
        assertFalse(signedIn.isChecked());

        // Ticking "signed in" opens Evernote's sign-in screen; its answer shows the account's notebooks
        signedIn.getOnPreferenceChangeListener().onPreferenceChange(signedIn, true);
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        oauth = Robolectric.buildActivity(EvernoteOAuthActivity.class, signIn.intent).setup();
        ExportTest.await(() -> oauth.get().isFinishing());
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        controller.pause().resume();
        assertTrue(signedIn.isChecked());
        PreferenceCategory notebooks = (PreferenceCategory) screen.getSettingsFragment()
                .findPreference(screen.getString(R.string.pref_key_upload_services_evernote_notebooks));
        ExportTest.await(() -> notebooks.getPreferenceCount() == 2);
        assertTrue(((CheckBoxPreference) notebooks.getPreference(0)).isChecked());

        // Pick "Work" and auto-upload
        CheckBoxPreference work = (CheckBoxPreference) notebooks.getPreference(1);
        if (work.getOnPreferenceChangeListener().onPreferenceChange(work, true)) work.setChecked(true);
        CheckBoxPreference autoUpload = (CheckBoxPreference) screen.getSettingsFragment().findPreference("auto_upload");
        autoUpload.getOnPreferenceChangeListener().onPreferenceChange(autoUpload, true);
        controller.pause().stop().destroy();

        // A new screen keeps the choices
        again = Robolectric.buildActivity(CloudServicesEvernoteScreen.class).setup();
        PreferenceCategory shown = (PreferenceCategory) again.get().getSettingsFragment()
                .findPreference(screen.getString(R.string.pref_key_upload_services_evernote_notebooks));
        ExportTest.await(() -> shown.getPreferenceCount() == 2);
        assertFalse(((CheckBoxPreference) shown.getPreference(0)).isChecked());
        assertTrue(((CheckBoxPreference) shown.getPreference(1)).isChecked());
        assertTrue(((CheckBoxPreference) again.get().getSettingsFragment().findPreference("auto_upload")).isChecked());
        assertEquals(account.notebooks.get(1).getString("guid"), PreferenceManager.getDefaultSharedPreferences(screen)
                .getString(screen.getString(R.string.pref_key_upload_services_evernote_notebook), null));
        assertEquals("evernote", PreferenceManager.getDefaultSharedPreferences(screen)
                .getString(CloudServicesScreen.CloudServicesSettings.KEY_UPLOAD_SERVICE, null));

        // Unticking "signed in" signs out
        CheckBoxPreference signedInAgain = (CheckBoxPreference) again.get().getSettingsFragment().findPreference("signed_in");
        signedInAgain.getOnPreferenceChangeListener().onPreferenceChange(signedInAgain, false);
        again.pause().resume();
        assertFalse(signedInAgain.isChecked());
    }
}
