package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.LiveBoardActivityTest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import board.SimulatedBoard;
import server.BoardUsageService;

/** A board link opened on the live board screen, against the simulated board: the board's identity, and the errors. */
@RunWith(RobolectricTestRunner.class)
public class BoardLinkTest {
    /**
     * This is the same singleton every test uses, which is why teardown disconnects it.
     */
    private final SessionPresenter presenter = SessionPresenter.getInstance();
    private final BoardUsageService usage = new BoardUsageService();
    private HttpServer server;
    private SimulatedBoard board;
    private ActivityController<LiveBoardActivity> screen;

    @Before
    public void pointTheAppAtTheStandInService() throws Exception {
        // Port 0 lets the system pick a free port, and the preference then points the app's usage
        // calls at localhost on that port.
        server = BoardUsageService.start(0, usage);
        prefs().edit().putString("pref_developer_mode_subdomain", "localhost:" + server.getAddress().getPort()).commit();
    }

    @After
    public void endTheSession() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        presenter.disconnect(true);
        if (board != null) {
            board.close();
        }
        server.stop(0);
    }

    @Test
    public void aSecuredBoardsIdentityReachesTheScreenAndThePreferencesTheCloudIsToldAndItsClockSyncsWithTheApps() throws Exception {
        board = new SimulatedBoard(0, "SIM0000042", 102449401L, "Lab board").secure(null);
        board.clock = new NtpPacket.NtpClockState();
        board.clock.maxStratum = 16; // no time source of its own: the app's clock is better
        String link = LiveBoardActivityTest.boardLink(board.getPort());
        screen = Robolectric.buildActivity(LiveBoardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveBoardActivity.class).setData(Uri.parse(link))).setup();

        SessionPresenter.PresentationInfo info = awaitInfo(i -> i.boardInfo != null);
        assertFalse(info.boardConnecting);
        assertEquals("SIM0000042", info.boardInfo.getSerialNumber());
        assertEquals(102449401L, info.boardInfo.getModelNumber());
        assertEquals("Lab board", info.boardInfo.getFriendlyName());
        assertEquals("SIM0000042", prefs().getString("board.serial", null));
        assertEquals(102449401L, prefs().getLong("board.model", 0));
        // The board id is derived from the link the same way the app derives it, so it matches the
        // key the usage service stores.
        String boardId = new PairingAddress(link).toIdentifierString();
        await(() -> usage.boards.containsKey(boardId) && usage.boards.get(boardId).optBoolean("isConnected"));
        await(board.clock::isFinished);
        // The clock's own description is the failure message, so a failed sync shows its state.
        assertTrue(board.clock.toString(), board.clock.toString().startsWith("finished"));
        assertTrue(Math.abs(board.clock.theta) < 1000 && board.clock.delta >= 0); // one machine, one clock
    }

    @Test
    public void aBoardThatDoesNotAnswerIsNotFoundOrInUseAsTheCloudSays() throws Exception {
        // This binds a free loopback port and closes it at once, so nothing listens there and the
        // link points at a board that never answers.
        int port;
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = unused.getLocalPort();
        }
        String link = LiveBoardActivityTest.boardLink(port);
        presenter.newHostSession(link);
        assertEquals(SessionPresenter.BoardError.NOT_FOUND, awaitInfo(i -> i.boardConnectionProblem != null).boardConnectionProblem);
        // Disconnecting first means the second attempt starts fresh, and the earlier NOT_FOUND
        // cannot satisfy the next wait.
        presenter.disconnect(true);

        // another phone reports the board connected to its session
        BoardUsageClient.UsageUpdate update = new BoardUsageClient.UsageUpdate();
        update.serverUrl = "http://localhost:" + server.getAddress().getPort();
        update.boardId = new PairingAddress(link).toIdentifierString();
        update.inUse = true;
        update.sessionId = "elsewhere";
        // The update must be accepted before the app asks, or the in-use answer would never come.
        assertTrue(new BoardUsageClient().setBoardUsage(update));
        presenter.newHostSession(link);
        // The port still has no board behind it, but the cloud's in-use report now decides the
        // error.
        assertEquals(SessionPresenter.BoardError.ALREADY_IN_USE, awaitInfo(i -> i.boardConnectionProblem != null).boardConnectionProblem);
    }

    private static SharedPreferences prefs() {
        return SessionManager.SessionManagerHolder.getInstance().prefs;
    }

    /** The presenter's state once it satisfies the condition. */
    static SessionPresenter.PresentationInfo awaitInfo(Predicate<SessionPresenter.PresentationInfo> condition) throws InterruptedException {
        // A lambda cannot assign a local, so the array holds the last info built. The one returned
        // is exactly the one that passed, not a later snapshot.
        SessionPresenter.PresentationInfo[] info = new SessionPresenter.PresentationInfo[1];
        await(() -> condition.test(info[0] = SessionPresenter.getInstance().buildPresentationInfo()));
        return info[0];
    }

    /** Runs the main looper, where the presenter takes the board's events, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Each wait gets 20 seconds, after which it fails with "timed out".
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Queued main-looper tasks run before each check, so events the presenter posted are
            // applied before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The 20 ms pause gives the board's and server's threads time between checks.
            Thread.sleep(20);
        }
    }
}
