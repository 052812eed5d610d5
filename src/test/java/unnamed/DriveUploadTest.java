package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import server.DriveService;

/**
 * Drive upload from a screen, against a Drive service on loopback: signing in first when needed,
 * then reusing one folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveUploadTest {
    private int uploads;
    private HttpServer server;
    private DriveService drive;
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh screen.
     */
    private final ActivityController<Pages.Screen> controller = Robolectric.buildActivity(Pages.Screen.class).setup();
    private final Pages.Screen screen = controller.get();

    @Before
    public void startTheDriveService() throws Exception {
        // The server uses loopback and port 0; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        drive = new DriveService().register(server);
        server.start();
    }

    @After
    public void closeTheScreenAndTheService() {
        controller.pause().stop().destroy();
        server.stop(0);
    }

    @Test
    public void uploadAsksToSignInThenStoresThePdfInTheBoardCaptureFolderEachTime() throws Exception {
        // This points the Drive client at the local service.
        GoogleAccountCredential.rootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ann@example.org", "com.google"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        BoardLinkTest.await(() -> DriveAuthManager.getCredential() != null);
        DriveAuthManager.getCredential().setSelectedAccount(null);

        // Signed out: the upload asks for the account first
        screen.startShare(() -> uploads++);
        BoardLinkTest.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The account picker must be started for a result under request code 1000.
        assertEquals(1000, picker.requestCode);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.org"));
        BoardLinkTest.await(() -> uploads == 1);

        // Signed in: the second upload goes straight to the same folder
        screen.startShare(() -> uploads++);
        BoardLinkTest.await(() -> uploads == 2);
        // Once signed in, no picker is started.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // Files are keyed by account name and the hash of the "oauth2:" scope string.
        List<JSONObject> files = drive.drives.get("stand-in.ann@example.org." + ("oauth2:" + DriveAuthManager.SCOPES[0]).hashCode());
        // One folder and two PDFs: the folder is created only once.
        assertEquals(3, files.size());
        JSONObject folder = files.get(0);
        assertEquals("Board Capture", folder.getString("name"));
        assertEquals("application/vnd.google-apps.folder", folder.getString("mimeType"));
        for (JSONObject pdf : files.subList(1, 3)) {
            assertEquals("Board 1.pdf", pdf.getString("name"));
            assertEquals(folder.getString("id"), pdf.getJSONArray("parents").getString(0));
            assertTrue(new String(java.util.Base64.getDecoder().decode(pdf.getString("content")), "ISO-8859-1").startsWith("%PDF"));
        }
        assertEquals(2, drive.queries.size());
        // The second upload looks the folder up by name instead of creating another.
        assertTrue(drive.queries.get(1).contains("name = 'Board Capture'"));
    }

    @Test
    public void anAccountNoLongerOnThePhoneIsAskedForAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // This saved account name is not among the phone's accounts, since this test adds none.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("accountName", "gone@example.org").commit();
        BoardLinkTest.await(() -> DriveAuthManager.getCredential() != null);
        DriveAuthManager.getCredential().setSelectedAccount(null);

        screen.startShare(() -> uploads++);
        BoardLinkTest.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        assertEquals(1000, shadowOf(screen).getNextStartedActivityForResult().requestCode);
    }
}
