package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;
import com.fendevio.protocol.Workspace;
import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.LiveBoardActivityTest;
import com.norletor.kapp.MainActivityTest;
import com.norletor.kapp.R;
import com.norletor.kapp.qrscanner.ScanActivity;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import board.SimulatedBoard;
import server.SessionService;

/** Sharing the live board through SessionPresenter, as the share button and a viewer link reach it. */
@RunWith(RobolectricTestRunner.class)
public class LiveShareTest {
    private final SessionPresenter presenter = SessionPresenter.getInstance();
    private final SessionService service = new SessionService();
    private HttpServer server;
    private SimulatedBoard board;
    private SharedSessionConnection host;
    private ActivityController<?> screen, scanner;

    @Before
    public void pointTheAppAtTheStandInService() throws Exception {
        server = SessionService.start(0, service);
        prefs().edit().putString("pref_developer_mode_subdomain", "localhost:" + server.getAddress().getPort())
                .putString("pref_key_password", "1234").putBoolean("pref_use_dynamic_link", true).remove("pref_static_link").commit();
    }

    @After
    public void endTheSession() throws Exception {
        for (ActivityController<?> activity : Arrays.asList(scanner, screen))
            if (activity != null)
                activity.pause().stop().destroy();
        presenter.disconnect(true);
        if (host != null)
            host.close(true);
        if (board != null)
            board.close();
        server.stop(0);
    }

    @Test
    public void theHostSharesTheConnectedBoardItsStrokesReachTheServiceInOrderAndTheSessionExpiresOrStops() throws Exception {
        connectBoard();
        presenter.shareSession2();
        SessionPresenter.PresentationInfo info = awaitInfo(i -> i.guestId != null);
        SessionService.Session session = service.sessions.values().iterator().next();
        assertTrue(info.guestId, info.guestId.endsWith("/" + session.id));
        assertEquals("1234", session.password);

        board.send(stroke(1, 100, 200));
        board.send(stroke(2, 300, 400));
        await(() -> stored(session).size() >= 2);
        assertEquals(100, stored(session).get(0).getInt("x"));
        assertEquals(300, stored(session).get(1).getInt("x"));
        // stroke times are the service's time
        assertTrue(Math.abs(stored(session).get(0).getLong("time") - System.currentTimeMillis()) < 60000);

        // polls tell the time left: an hour-long session is not expiring
        run(Duration.ofSeconds(7));
        info = presenter.buildPresentationInfo();
        assertFalse(info.expiringSoon);
        assertNull(info.sharedSessionConnectionProblem);

        presenter.stopSharing2();
        await(() -> service.sessions.isEmpty());
        assertFalse(presenter.buildPresentationInfo().hasSharedSessionConnection);

        // a session with seconds left warns at once, then shows it expired
        service.lifetime = 5000;
        presenter.shareSession2();
        awaitInfo(i -> i.expiringSoon);
        awaitInfo(i -> i.sharedSessionConnectionProblem == SessionPresenter.SessionError.SESSION_EXPIRED);
    }

    @Test
    public void aViewerLinkBringsTheHostsStrokesAWrongPasswordIsRefusedAndTheHostStoppingEndsIt() throws Exception {
        String link = shareAsAHost("1234");

        presenter.newGuestSession(link, "0000");
        assertEquals(SessionPresenter.SessionError.WRONG_PASSWORD,
                awaitInfo(i -> i.sharedSessionConnectionProblem != null).sharedSessionConnectionProblem);
        presenter.disconnect(true);

        presenter.newGuestSession(link, "1234");
        assertEquals("Lab session", awaitInfo(i -> i.hasConnected).guestUrl);
        MessageQueue queue = presenter.hostSession.getMessageQueue();
        await(() -> strokesIn(queue).size() == 2);
        assertEquals(100, strokesIn(queue).get(0).getX());
        assertEquals(300, strokesIn(queue).get(1).getX());

        host.close(true);
        awaitInfo(i -> i.sharedSessionEnded);
    }

    @Test
    public void aGuestScansItsOwnBoardWhichGetsTheSharedPage() throws Exception {
        String link = shareAsAHost("");
        screen = Robolectric.buildActivity(LiveBoardActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        LiveBoardActivity guest = (LiveBoardActivity) screen.get();
        awaitInfo(i -> i.hasConnected);
        View connectBoard = guest.findViewById(R.id.popup_connect_board_button);
        assertEquals(View.VISIBLE, connectBoard.getVisibility());
        connectBoard.performClick();
        Intent scan = shadowOf(guest).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());

        // the scanner hands the board's code back to the guest's screen, which connects that board
        scanner = Robolectric.buildActivity(ScanActivity.class, scan).setup();
        ScanActivity activity = (ScanActivity) scanner.get();
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.preview_view)).getHolder());
        board = new SimulatedBoard(0, "SIM0000044", 102449401L, "Guest board");
        Intent back = MainActivityTest.scan(activity, LiveBoardActivityTest.boardLink(board.getPort()));
        assertEquals(LiveBoardActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        screen.newIntent(back);
        awaitInfo(i -> i.boardInfo != null && "SIM0000044".equals(i.boardInfo.getSerialNumber()));
        // the guest's board gets the shared page
        await(() -> ContinueSessionTest.strokeXs(board.content).containsAll(Arrays.asList(100, 300)));
    }

    /** A host's share as Session2 runs it: its (digital) board's queue with two strokes, uploaded to the service; the viewer link. */
    private String shareAsAHost(String password) throws Exception {
        MessageQueue hostQueue = new MessageQueue();
        int boardOrigin = hostQueue.sequenceCounter.incrementAndGet();
        hostQueue.addMessage(new DeviceInformation(2).setPhysicalWidth(16000).setPhysicalHeight(9000).setAnalog(false), boardOrigin);
        hostQueue.addMessage(new Workspace(0), boardOrigin);
        SharedSessionConnection.HostParams params = new SharedSessionConnection.HostParams();
        params.name = new ServiceAddressResolver(false).resolveServiceUrl("localhost:" + server.getAddress().getPort());
        params.connectionData = hostQueue;
        params.sessionKey = password;
        params.authToken = "Lab session";
        String[] link = new String[1];
        host = new SharedSessionConnection(params, new MonotonicClock(), new SessionEventAdapter() {
            @Override public void onSessionStarted(String url, String id, String name, int users, int maxUsers) {
                link[0] = new ServiceAddressResolver(true).buildSessionUrl(ServiceAddressResolver.subdomainFromHost(url), id);
            }
        });
        for (Message2[] stroke : new Message2[][] {stroke(1, 100, 200), stroke(1, 300, 400)})
            for (Message2 message : stroke)
                hostQueue.addMessage(message, boardOrigin);
        await(() -> link[0] != null && stored(service.find(link[0].substring(link[0].lastIndexOf('/') + 1))).size() == 2);
        return link[0];
    }

    /** Connects the simulated board as a host, the way LiveBoardActivity hands a scanned board link on. */
    private void connectBoard() throws Exception {
        board = new SimulatedBoard(0, "SIM0000042", 102449401L, "Lab board");
        presenter.newHostSession("https://kappboard.com/board/"
                + IdentifierParser.format(1L << 48 | 0x7f000001L << 16 | board.getPort(), 53));
        awaitInfo(i -> i.boardInfo != null);
    }

    /** A straight stroke as the board draws it. */
    private static Message2[] stroke(int contact, int x, int y) {
        StrokeBegin begin = new StrokeBegin().setX(x).setY(y).setTime(System.currentTimeMillis());
        begin.setContactNumber(contact);
        LinePath line = new LinePath().setDx(5).setDy(5);
        line.setContactNumber(contact);
        StrokeEnd end = new StrokeEnd();
        end.setContactNumber(contact);
        return new Message2[] {begin, line, end};
    }

    /** What the service keeps of the uploads, in order. */
    private static List<JSONObject> stored(SessionService.Session session) {
        List<JSONObject> messages = new ArrayList<>();
        for (JSONObject group : session.groups)
            for (int i = 0; i < group.optJSONArray("messages").length(); i++)
                messages.add(group.optJSONArray("messages").optJSONObject(i));
        return messages;
    }

    private static List<StrokeBegin> strokesIn(MessageQueue queue) {
        List<StrokeBegin> strokes = new ArrayList<>();
        synchronized (queue.lock) {
            for (Message2 message : queue.messages)
                if (message instanceof StrokeBegin)
                    strokes.add((StrokeBegin) message);
        }
        return strokes;
    }

    private static SharedPreferences prefs() {
        return SessionManager.SessionManagerHolder.getInstance().prefs;
    }

    private SessionPresenter.PresentationInfo awaitInfo(Predicate<SessionPresenter.PresentationInfo> condition) throws InterruptedException {
        SessionPresenter.PresentationInfo[] info = new SessionPresenter.PresentationInfo[1];
        await(() -> condition.test(info[0] = presenter.buildPresentationInfo()));
        return info[0];
    }

    /** Lets the app's clock run for the given time. */
    private static void run(Duration time) throws InterruptedException {
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Lets the app's clock run (the presenter's tasks and the periodic requests wait on it) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            run(Duration.ofMillis(100));
        }
    }
}
