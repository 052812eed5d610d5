package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.evernote.client.android.EvernoteOAuthActivity;
import com.evernote.client.android.EvernoteSession;
import com.norletor.kapp.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import server.EvernoteService;

@RunWith(RobolectricTestRunner.class)
public class EvernoteUploadTest {
    private Exception error;
    private boolean done;

    @Test
    public void signedInUploadPutsTheFileInANoteOfTheChosenNotebook() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        EvernoteService evernote = new EvernoteService().register(server);
        server.start();
        try {
            EvernoteSession.serviceUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/evernote";
            EvernoteService.Account account = evernote.addAccount("ann@example.org", "Personal", "Work");
            evernote.signingIn = "ann@example.org";
            // The client is app-wide: a screen an earlier test opened may have made it with that test's context
            ReflectionHelpers.setStaticField(EvernoteManager.class, "state", null);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            CloudExporter exporter = EvernoteManager.getClient(activity, true);
            EvernoteManager.getSession(activity, true).logOut(activity);
            assertFalse(exporter.isLoggedIn());

            // Signing in opens Evernote's sign-in screen, which answers the activity
            EvernoteManager.getSession(activity, true).authenticate(activity);
            ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(EvernoteSession.REQUEST_CODE_OAUTH, signIn.requestCode);
            final ActivityController<EvernoteOAuthActivity> screen =
                    Robolectric.buildActivity(EvernoteOAuthActivity.class, signIn.intent).setup();
            await(() -> screen.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
            assertTrue(exporter.isLoggedIn());

            String work = account.notebooks.get(1).getString("guid");
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString(activity.getString(R.string.pref_key_upload_services_evernote_notebook), work).commit();
            File pdf = File.createTempFile("board", ".pdf");
            Files.write(pdf.toPath(), "%PDF-1.4 pages".getBytes("UTF-8"));
            exporter.setListener(new CloudExporter.ExportListener() {
                @Override public void onSuccess() { done = true; }
                @Override public void onError(Exception exception) { error = exception; done = true; }
            });
            exporter.exportFile(pdf, "board.pdf", "Board");
            await(() -> done);

            assertEquals(null, error);
            assertEquals(1, account.notes.size());
            JSONObject note = account.notes.get(0);
            assertEquals("Board", note.getString("title"));
            assertEquals(work, note.getString("notebookGuid"));
            JSONObject file = note.getJSONArray("resources").getJSONObject(0);
            assertEquals("board.pdf", file.getString("fileName"));
            assertEquals("application/pdf", file.getString("mime"));
            assertEquals("%PDF-1.4 pages", new String(Base64.decode(file.getString("data"), Base64.DEFAULT), "UTF-8"));
            assertTrue(note.getString("content").contains("<en-media"));
        } finally {
            server.stop(0);
        }
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
