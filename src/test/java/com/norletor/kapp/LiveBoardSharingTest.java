package com.norletor.kapp;

import static com.norletor.kapp.LiveBoardActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;
import com.fendevio.protocol.Workspace;
import com.norletor.kapp.qrscanner.ScanActivity;
import com.norletor.kapp.uisettings.EditPasswordPreference;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import board.SimulatedBoard;
import server.SessionService;
import unnamed.AppContext;
import unnamed.EncryptedSharedPreferences;
import unnamed.ContinueSessionTest;
import unnamed.Message2;
import unnamed.MessageQueue;
import unnamed.MonotonicClock;
import unnamed.NetworkConnectivityMonitor;
import unnamed.ServiceAddressResolver;
import unnamed.SessionEventAdapter;
import unnamed.SessionManager;
import unnamed.SessionPresenter;
import unnamed.SharedSessionConnection;

/** Sharing the live board on the web from its screen, against the stand-in session service: host, guest, options. */
@RunWith(RobolectricTestRunner.class)
public class LiveBoardSharingTest {
    private final SessionService service = new SessionService();
    private SessionPresenter presenter;
    private HttpServer server;
    private SimulatedBoard board;
    private SharedSessionConnection host;
    private ActivityController<LiveBoardActivity> screen;
    private ActivityController<ScanActivity> scanner;
    private LiveBoardActivity activity;

    @Before
    public void pointTheAppAtTheStandInService() throws Exception {
        server = SessionService.start(0, service);
        EncryptedSharedPreferences.getInstance(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_developer_mode_subdomain", "localhost:" + server.getAddress().getPort())
                .putString("pref_key_password", "1234").commit();
        presenter = renewSessionSingletons();
    }

    @After
    public void endTheSession() {
        if (screen != null)
            screen.pause().stop().destroy();
        if (scanner != null)
            scanner.pause().stop().destroy();
        presenter.disconnect(true);
        if (host != null)
            host.close(true);
        if (board != null)
            board.close();
        server.stop(0);
    }

    /**
     * Makes the session settings and the presenter anew over this test's application, as the app starts them: Robolectric
     * gives each test a new application and preference store, while the singletons would keep the first test's.
     */
    public static SessionPresenter renewSessionSingletons() throws ReflectiveOperationException {
        Constructor<SessionManager> manager = SessionManager.class.getDeclaredConstructor(Context.class, ServiceAddressResolver.class, byte.class);
        manager.setAccessible(true);
        AppContext.Holder.getInstance();
        setSingleton(SessionManager.SessionManagerHolder.class,
                manager.newInstance(RuntimeEnvironment.getApplication(), new ServiceAddressResolver(AppContext.isDebuggable()), (byte) 0));
        Constructor<SessionPresenter> presenter = SessionPresenter.class.getDeclaredConstructor(SessionPresenter.PresenterDependencies.class, byte.class);
        presenter.setAccessible(true);
        setSingleton(Class.forName("unnamed.SessionPresenter$SingletonHolder"), presenter.newInstance(new SessionPresenter.PresenterDependencies(), (byte) 0));
        return SessionPresenter.getInstance();
    }

    private static void setSingleton(Class<?> holder, Object instance) throws ReflectiveOperationException {
        Field field = holder.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, instance);
    }

    @Test
    public void theShareButtonSharesTheBoardSendLinkHandsOnItsLinkItsStrokesAreStoredInOrderAndExpiryWarnsThenEnds() throws Exception {
        openOnTheBoard();
        tap(R.id.live_board_share_session_button);
        TextView heading = activity.findViewById(R.id.sharing_status_heading_label);
        await(() -> presenter.buildPresentationInfo().guestId != null && heading.isShown());
        SessionService.Session session = service.sessions.values().iterator().next();
        String link = presenter.buildPresentationInfo().guestId;
        assertTrue(link, link.endsWith("/" + session.id));
        assertEquals("1234", session.password);
        assertEquals(activity.getString(R.string.you_are_sharing), heading.getText().toString());

        activity.findViewById(R.id.popup_send_link_button).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        board.send(stroke(100, 200));
        board.send(stroke(300, 400));
        await(() -> stored(session).size() >= 2);
        assertEquals(100, stored(session).get(0).getInt("x"));
        assertEquals(300, stored(session).get(1).getInt("x"));
        assertTrue(Math.abs(stored(session).get(0).getLong("time") - System.currentTimeMillis()) < 60000); // the service's time
        networkDropsAndComesBack(); // the share goes on uploading
        board.send(stroke(500, 600));
        await(() -> stored(session).size() >= 3);

        run(Duration.ofSeconds(7)); // polls of an hour-long session: no warning
        assertEquals(activity.getString(R.string.you_are_sharing), heading.getText().toString());
        session.expiry = System.currentTimeMillis() + 5000; // the service gives it seconds
        await(() -> activity.getString(R.string.internet_connection_lost).equals(heading.getText().toString()));
        awaitDialog(R.string.real_time_sharing_stopped_title_case);
    }

    @Test
    public void aViewerLinkAsksThePasswordRefusesAWrongOneBringsTheHostsStrokesToItsScannedBoardAndEndsWhenTheHostStops() throws Exception {
        // a host's share as the presenter starts it: its (digital) board's queue, uploaded to the service
        MessageQueue hostQueue = new MessageQueue();
        int origin = hostQueue.sequenceCounter.incrementAndGet();
        hostQueue.addMessage(new DeviceInformation(2).setPhysicalWidth(16000).setPhysicalHeight(9000).setAnalog(false), origin);
        hostQueue.addMessage(new Workspace(0), origin);
        SharedSessionConnection.HostParams params = new SharedSessionConnection.HostParams();
        params.name = new ServiceAddressResolver(true).resolveServiceUrl("localhost:" + server.getAddress().getPort());
        params.connectionData = hostQueue;
        params.sessionKey = "1234";
        params.authToken = "Lab session";
        AtomicReference<String> link = new AtomicReference<>();
        host = new SharedSessionConnection(params, new MonotonicClock(), new SessionEventAdapter() {
            @Override public void onSessionStarted(String url, String id, String name, int users, int maxUsers) {
                link.set(new ServiceAddressResolver(true).buildSessionUrl(ServiceAddressResolver.subdomainFromHost(url), id));
            }
        });
        for (Message2[] stroke : new Message2[][] {stroke(100, 200), stroke(300, 400)})
            for (Message2 message : stroke)
                hostQueue.addMessage(message, origin);
        await(() -> link.get() != null && stored(service.find(Uri.parse(link.get()).getLastPathSegment())).size() == 2);

        int listening = networkListeners().size();
        screen = Robolectric.buildActivity(LiveBoardActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link.get()), RuntimeEnvironment.getApplication(), LiveBoardActivity.class)).setup();
        activity = screen.get();
        AlertDialog ask = awaitDialog(R.string.session_password_required_title);
        enterPassword(ask, "0000");
        AlertDialog askAgain = awaitDialog(R.string.session_password_required_title);
        assertTrue(ask != askAgain);
        enterPassword(askAgain, "1234");
        await(() -> presenter.buildPresentationInfo().hasConnected && strokesOnTheBoard().size() == 2);
        assertEquals("Lab session", presenter.buildPresentationInfo().guestUrl);
        assertEquals(listening + 1, networkListeners().size()); // the refused try no longer listens to the network
        assertEquals(100, strokesOnTheBoard().get(0).getX());
        assertEquals(300, strokesOnTheBoard().get(1).getX());

        // the guest scans its own board: the scanner hands the code back to the guest's screen, which connects that board
        View connectBoard = activity.findViewById(R.id.popup_connect_board_button);
        assertEquals(View.VISIBLE, connectBoard.getVisibility());
        connectBoard.performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        scanner = Robolectric.buildActivity(ScanActivity.class, scan).setup();
        scanner.get().surfaceCreated(((SurfaceView) scanner.get().findViewById(R.id.preview_view)).getHolder());
        board = new SimulatedBoard(0, "SIM0000044", 102449401L, "Guest board");
        Intent back = MainActivityTest.scan(scanner.get(), LiveBoardActivityTest.boardLink(board.getPort()));
        assertTrue(scanner.get().isFinishing());
        screen.newIntent(back);
        await(() -> ContinueSessionTest.strokeXs(board.content).containsAll(List.of(100, 300)));

        host.close(true);
        awaitDialog(R.string.session_has_ended_title_case);
    }

    @Test
    public void theSharingOptionsStopTheShareThenShareAgainOnAReservedStaticLinkWithANewPassword() throws Exception {
        openOnTheBoard();
        tap(R.id.live_board_share_session_button);
        await(() -> presenter.buildPresentationInfo().guestId != null);
        activity.findViewById(R.id.popup_options_link_button).performClick();
        idle();
        PreferenceFragment options = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.sharing_options_fragment);
        Preference sharing = options.findPreference(activity.getString(R.string.pref_key_switch_sharing_state));
        assertEquals(activity.getString(R.string.stop_sharing), sharing.getTitle().toString());
        sharing.performClick(options.getPreferenceScreen());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> service.sessions.isEmpty() && activity.getString(R.string.start_sharing).equals(sharing.getTitle().toString()));

        options.findPreference(activity.getString(R.string.pref_key_use_static_link)).performClick(options.getPreferenceScreen());
        await(() -> SessionManager.SessionManagerHolder.getInstance().getSettings().staticLink != null);
        String staticId = SessionManager.SessionManagerHolder.getInstance().getSettings().staticLink;
        assertEquals(List.of(staticId), service.reserved);

        EditPasswordPreference password = (EditPasswordPreference) options.findPreference(activity.getString(R.string.pref_key_password));
        password.performClick(options.getPreferenceScreen());
        EditPasswordPreference.getPasswordField(password).setText("5678");
        ((AlertDialog) password.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        activity.findViewById(R.id.sharing_options_send_link_button).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/" + staticId));

        sharing.performClick(options.getPreferenceScreen());
        await(() -> service.find(staticId) != null && presenter.buildPresentationInfo().guestId != null);
        assertEquals("5678", service.find(staticId).password);
        assertTrue(presenter.buildPresentationInfo().guestId.endsWith("/" + staticId));
        assertEquals(List.of(staticId), service.reserved); // reused, not reserved again
    }

    /** Opens the screen on the simulated board as a scanned link does, and waits until the board is shown. */
    private void openOnTheBoard() throws Exception {
        board = new SimulatedBoard(0, "SIM0000042", 102449401L, "Lab board");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveBoardActivity.class)
                .setData(Uri.parse(LiveBoardActivityTest.boardLink(board.getPort())));
        screen = Robolectric.buildActivity(LiveBoardActivity.class, intent).setup();
        activity = screen.get();
        await(() -> activity.findViewById(R.id.live_board_share_session_button).isEnabled() && presenter.buildPresentationInfo().boardInfo != null);
    }

    /** A tap on a bottom-bar button (the badge's image takes the touch). */
    private void tap(int badgedButtonId) {
        activity.findViewById(badgedButtonId).findViewById(R.id.image_button_badged_image).performClick();
        idle();
    }

    private static void enterPassword(AlertDialog dialog, String password) {
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private AlertDialog awaitDialog(int title) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && activity.getString(title).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A straight stroke as the board draws it. */
    private static Message2[] stroke(int x, int y) {
        StrokeBegin begin = new StrokeBegin().setX(x).setY(y).setTime(System.currentTimeMillis());
        begin.setContactNumber(1);
        LinePath line = new LinePath().setDx(5).setDy(5);
        line.setContactNumber(1);
        StrokeEnd end = new StrokeEnd();
        end.setContactNumber(1);
        return new Message2[] {begin, line, end};
    }

    /** What the service keeps of the uploads, in order. */
    private static List<JSONObject> stored(SessionService.Session session) {
        List<JSONObject> messages = new ArrayList<>();
        for (JSONObject group : session.groups) {
            JSONArray items = group.optJSONArray("messages");
            for (int i = 0; i < items.length(); i++)
                messages.add(items.optJSONObject(i));
        }
        return messages;
    }

    /** The strokes in the board the screen shows. */
    private List<StrokeBegin> strokesOnTheBoard() {
        MessageQueue queue = presenter.hostSession.getMessageQueue();
        List<StrokeBegin> strokes = new ArrayList<>();
        synchronized (queue.lock) {
            for (Message2 message : queue.messages)
                if (message instanceof StrokeBegin)
                    strokes.add((StrokeBegin) message);
        }
        return strokes;
    }

    /** The phone's network goes away and comes back, as the system tells the app's connectivity receiver. */
    private static void networkDropsAndComesBack() {
        NetworkConnectivityMonitor monitor = NetworkConnectivityMonitor.MonitorHolder.getInstance();
        Context context = ReflectionHelpers.getField(monitor, "context");
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        for (NetworkInfo network : new NetworkInfo[] {null, connectivity.getActiveNetworkInfo()}) {
            shadowOf(connectivity).setActiveNetworkInfo(network);
            ReflectionHelpers.<BroadcastReceiver>getField(monitor, "receiver").onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private static Map<?, ?> networkListeners() {
        return ReflectionHelpers.getField(NetworkConnectivityMonitor.MonitorHolder.getInstance(), "listeners");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock run for the given time (the presenter's tasks and the periodic requests wait on it). */
    private static void run(Duration time) throws InterruptedException {
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
