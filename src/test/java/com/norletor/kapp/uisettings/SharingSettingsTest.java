package com.norletor.kapp.uisettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.norletor.kapp.LiveBoardSharingTest;
import com.norletor.kapp.R;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.SessionService;
import unnamed.EncryptedSharedPreferences;
import unnamed.SessionManager;

/** Settings → Sharing against the stand-in session service: the default link type, the password, sending the static link. */
@RunWith(RobolectricTestRunner.class)
public class SharingSettingsTest {
    /**
     * Records each link id it reserves, in order.
     */
    private final SessionService service = new SessionService();
    private HttpServer server;
    private ActivityController<SharingSettingsActivity> screen;

    @Before
    public void pointTheAppAtTheStandInService() throws Exception {
        // Port 0 takes any free port. The developer server setting points the app at it, and the
        // session singletons are renewed so they use that address.
        server = SessionService.start(0, service);
        EncryptedSharedPreferences.getInstance(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_developer_mode_subdomain", "localhost:" + server.getAddress().getPort()).commit();
        LiveBoardSharingTest.renewSessionSingletons();
    }

    @After
    public void close() {
        // Null when the test failed before building the screen.
        if (screen != null)
            screen.pause().stop().destroy();
        server.stop(0);
    }

    @Test
    public void aStaticLinkIsReservedOnceAndKeptThePasswordReachesTheSessionSettingsAndSendLinkMailsTheStaticLink() throws Exception {
        screen = Robolectric.buildActivity(SharingSettingsActivity.class).setup();
        SharingSettingsActivity activity = screen.get();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen root = settings.getPreferenceScreen();
        CheckBoxPreference dynamicLink = (CheckBoxPreference) settings.findPreference(activity.getString(R.string.pref_key_use_dynamic_link));
        CheckBoxPreference staticLink = (CheckBoxPreference) settings.findPreference(activity.getString(R.string.pref_key_use_static_link));
        // Defaults: a new link per session and no static link.
        assertTrue(dynamicLink.isChecked());
        assertFalse(staticLink.isChecked());

        staticLink.performClick(root);
        // Reserving a link is a round trip to the service. Wait up to 20 s until an id is reserved
        // and the summary ends with it, advancing the main looper 100 ms at a time.
        long deadline = System.currentTimeMillis() + 20000;
        while (service.reserved.isEmpty() || !String.valueOf(staticLink.getSummary()).endsWith("/" + service.reserved.get(0))) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        String id = service.reserved.get(0);
        SessionManager.SessionSettings session = SessionManager.SessionManagerHolder.getInstance().getSettings();
        assertTrue(session.isStatic);
        assertEquals(id, session.staticLink);

        dynamicLink.performClick(root); // back to links made per session, then static again: the reserved one is kept
        staticLink.performClick(root);
        // Leave time for a second reservation to happen; the list must still hold only the first
        // id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of(id), service.reserved);
        assertEquals(id, SessionManager.SessionManagerHolder.getInstance().getSettings().staticLink);

        EditPasswordPreference password = (EditPasswordPreference) settings.findPreference(activity.getString(R.string.pref_key_password));
        password.performClick(root);
        EditText field = EditPasswordPreference.getPasswordField(password);
        ((CompoundButton) ((ViewGroup) field.getParent()).getChildAt(0)).performClick(); // the dialog's "password" switch
        field.setText("5678");
        ((AlertDialog) password.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog may post work, so idle before reading the session settings.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5678", SessionManager.SessionManagerHolder.getInstance().getSettings().password);
        assertEquals("5678", password.getSummary().toString());

        settings.findPreference(activity.getString(R.string.pref_key_send_link)).performClick(root);
        // The started intent is a chooser, and the mail intent is inside EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        // The mail carries the reserved static link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/" + id));
    }
}
