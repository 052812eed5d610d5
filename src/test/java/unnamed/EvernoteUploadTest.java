package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.util.Base64;

import com.evernote.client.android.EvernoteOAuthActivity;
import com.evernote.client.android.EvernoteSession;
import com.norletor.kapp.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import server.EvernoteService;

/**
 * The controller is built per test instance, so every test gets its own screen, which teardown
 * destroys.
 */
@RunWith(RobolectricTestRunner.class)
public class EvernoteUploadTest {
    /**
     * Set by the export's completion callback; the test waits on this rather than on the upload
     * itself.
     */
    private boolean done;
    private HttpServer server;
    private final EvernoteService evernote = new EvernoteService();
    private final ActivityController<Pages.Screen> controller = Robolectric.buildActivity(Pages.Screen.class).setup();
    private final Pages.Screen screen = controller.get();
    /**
     * Null unless the test reached the sign-in screen, which is why teardown checks before
     * destroying it.
     */
    private ActivityController<EvernoteOAuthActivity> oauth;

    @Before
    public void startTheEvernoteService() throws Exception {
        server = Pages.startEvernote(evernote);
    }

    @After
    public void closeTheScreensAndTheService() {
        controller.pause().stop().destroy();
        if (oauth != null) oauth.pause().stop().destroy();
        server.stop(0);
    }

    @Test
    public void uploadAsksToSignInThenPutsThePdfInANoteOfTheChosenNotebook() throws Exception {
        EvernoteService.Account account = Pages.evernoteAccount(evernote, server, "Personal", "Work");
        // Starting signed out is what forces the upload to open the sign-in screen first.
        EvernoteManager.getSession(screen, true).logOut(screen);
        String work = account.notebooks.get(1).getString("guid");
        // The second notebook is chosen so a note landing there shows the preference was read, not
        // a first-notebook default.
        PreferenceManager.getDefaultSharedPreferences(screen).edit()
                .putString(screen.getString(R.string.pref_key_upload_services_evernote_notebook), work).commit();

        // Signed out: the upload opens Evernote's sign-in screen, and goes on once it answers
        screen.startExport(() -> done = true);
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(EvernoteSession.REQUEST_CODE_OAUTH, signIn.requestCode);
        assertFalse(done);
        oauth = Robolectric.buildActivity(EvernoteOAuthActivity.class, signIn.intent).setup();
        BoardLinkTest.await(() -> oauth.get().isFinishing());
        // Hands the sign-in screen's own result code back to the screen, as the system does when
        // it finishes.
        shadowOf(screen).receiveResult(signIn.intent, shadowOf(oauth.get()).getResultCode(), null);
        BoardLinkTest.await(() -> done);

        assertEquals(1, account.notes.size());
        JSONObject note = account.notes.get(0);
        assertEquals("Board 1", note.getString("title"));
        assertEquals(work, note.getString("notebookGuid"));
        assertTrue(note.getString("content").contains("<en-media"));
        JSONObject file = note.getJSONArray("resources").getJSONObject(0);
        assertEquals("Board 1.pdf", file.getString("fileName"));
        assertEquals("application/pdf", file.getString("mime"));
        // ISO-8859-1 maps each byte to one char, so the binary PDF survives as a string for the
        // header check.
        assertTrue(new String(Base64.decode(file.getString("data"), Base64.DEFAULT), "ISO-8859-1").startsWith("%PDF"));
    }
}
