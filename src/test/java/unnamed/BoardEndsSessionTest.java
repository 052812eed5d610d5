package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.evernote.client.android.EvernoteOAuthActivity;
import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.LiveBoardActivityTest;
import com.norletor.kapp.R;
import com.norletor.kapp.uisettings.CloudServicesScreen;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import board.SimulatedBoard;
import server.EvernoteService;

/** A board that ends the session from its side, seen from the live board screen. */
@RunWith(RobolectricTestRunner.class)
public class BoardEndsSessionTest {
    /**
     * The presenter is a process-wide singleton, so teardown has to disconnect it or the next test
     * starts inside this session.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private SimulatedBoard board;
    private ActivityController<LiveBoardActivity> screen;

    @After
    public void endTheSession() {
        // The screen is torn down before the presenter disconnects, and the board and server close
        // only after that, so nothing is still talking to a closed board.
        if (screen != null) screen.pause().stop().destroy();
        SessionPresenter.getInstance().disconnect(true);
        if (board != null) board.close();
        server.stop(0);
    }

    @Test
    public void theSessionEndsWithoutTheReconnectDialogAndItsPagesGoToEvernote() throws Exception {
        server = LiveBoardActivityTest.startUsageService();
        // Signed in to Evernote, the chosen service for auto-upload
        EvernoteService.Account account = Pages.evernoteAccount(new EvernoteService().register(server), server, "Personal");
        // The sign-in activity talks to the local Evernote service and finishes on its own, so
        // waiting for it to finish means the account is signed in.
        ActivityController<EvernoteOAuthActivity> signIn = Robolectric.buildActivity(EvernoteOAuthActivity.class).setup();
        BoardLinkTest.await(() -> signIn.get().isFinishing());
        signIn.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_auto_upload), true)
                .putString(CloudServicesScreen.CloudServicesSettings.KEY_UPLOAD_SERVICE,
                        CloudServicesScreen.CloudServicesSettings.EvernoteService.ID).commit();

        // A session on the board with one snapshot
        board = new SimulatedBoard(0, "SIM0000042", 102449401L, "Lab board");
        Intent link = new Intent(app, LiveBoardActivity.class).setData(Uri.parse(LiveBoardActivityTest.boardLink(board.getPort())));
        screen = Robolectric.buildActivity(LiveBoardActivity.class, link).setup();
        LiveBoardActivity activity = screen.get();
        // The snapshot button is pressed only once draw mode is enabled, which the test takes as
        // the session being ready.
        BoardLinkTest.await(() -> activity.findViewById(R.id.live_board_draw_mode_button).isEnabled());
        // The click goes to the inner image view of the badged button, not the button wrapper.
        activity.findViewById(R.id.live_board_take_snapshot_button).findViewById(R.id.image_button_badged_image).performClick();
        BoardLinkTest.await(() -> SessionPresenter.getInstance().buildPresentationInfo().snapshotCount == 1);

        board.endSession();
        BoardLinkTest.await(() -> activity.isFinishing());
        assertTrue(EncryptedSharedPreferences.getInstance(app).getBoolean(app.getString(R.string.pref_key_disconnect_completed), false));
        // No dialog at all may be shown: a session ended by the board is not handled as a lost
        // connection.
        assertNull(ShadowDialog.getLatestDialog());
        BoardLinkTest.await(() -> account.notes.size() == 1);
        JSONObject file = account.notes.get(0).getJSONArray("resources").getJSONObject(0);
        assertEquals("application/pdf", file.getString("mime"));
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be checked for its "%PDF"
        // header as text.
        assertTrue(new String(Base64.decode(file.getString("data"), Base64.DEFAULT), "ISO-8859-1").startsWith("%PDF"));
    }
}
