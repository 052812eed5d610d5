/*
 * Keeps one app-wide view of a single live session, either hosting a board or joining another
 * session as a guest, and publishes that view as PresentationInfo snapshots. Commands such as
 * newHostSession, shareSession2, reconnectBoard2 and disconnect change the Session2 object and the
 * listener fields, then call refresh, which rebuilds a snapshot and hands it to every registered
 * PresentationListener. Board, snapshot and sharing events arrive through proxies of the inner
 * listener classes; these record state in their own fields and refresh again. While the
 * BluetoothListener or NetworkListener field is set, board or sharing errors stay hidden until
 * that wait is cancelled or times out. Several commands assert their preconditions, so the host,
 * share and board steps must be called in order.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.DeviceStatus;
import com.fendevio.protocol.SessionLayer;
import com.norletor.kapp.App;
import com.norletor.kapp.R;
import com.norletor.kapp.util.TimedSnapshot;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SessionPresenter {

    /**
     * Lazy holder: the instance is built the first time getInstance touches this class, and JVM
     * class initialization ensures it is built once.
     */
    static final class SingletonHolder {
        private static SessionPresenter instance = new SessionPresenter(new PresenterDependencies(), (byte) 0);
    }

    public static final String TAG = SessionPresenter.class.getSimpleName();

    /**
     * Set by shareSession2 and cleared only when a new host session starts, so it still reports
     * hasSharedBefore after stopSharing2.
     */
    private boolean isSharing;
    /**
     * Receivers of each snapshot; refresh walks this list in order.
     */
    private List<PresentationListener> listeners;

    /**
     * True after either host-start command and false after a guest join; disconnect leaves it
     * unchanged.
     */
    public boolean isHost;
    /**
     * The one active Session2 in either role; null means no session, which the host-start commands
     * assert.
     */
    public Session2 hostSession;
    /**
     * The board URL, snapshot identifier and snapshot name are kept so reconnectBoard2 can rebuild
     * a host session from scratch; a non-null sessionKey marks a snapshot-based session.
     */
    private String sessionUrl;
    private String sessionKey;
    private String snapshotId;
    /**
     * Non-null while a board is attached or connecting; buildPresentationInfo reads the fields
     * that its callbacks write.
     */
    BoardListener boardListener;
    /**
     * While set, the board shows as connecting and its connection error is hidden; cancel() clears
     * this field itself.
     */
    public BluetoothListener bluetoothListener;

    /**
     * Kept so reconnectSharedSession can rejoin; disconnect clears the id but not guestPassword.
     */
    public String guestSessionId;
    String guestPassword;
    /**
     * Sharing state for both roles: on a host it exists while sharing, on a guest while a join is
     * active.
     */
    public SharedSessionListener guestListener;
    /**
     * While set, the sharing error is left out of snapshots; cancel() and its timeout both clear
     * this field.
     */
    public NetworkListener networkListener;

    private PresenterDependencies dependencies;
    SessionManager.SessionSettings settings;
    public Handler mainHandler;
    /**
     * True only while refresh is walking the listener list, so a refresh triggered from a listener
     * is deferred.
     */
    private boolean refreshing;

    public static final class PresenterDependencies {
    }

    /**
     * Reads the shared settings once, adds a SessionManagerListener to the manager's list under
     * the manager's lock, and then posts a ListenerAddedTask to the manager's handler. The
     * main-looper handler is used later for deferred refreshes and expiry timers.
     */
    private SessionPresenter(PresenterDependencies deps) {
        this.listeners = new ArrayList<>();
        Logger.d(TAG, "SessionPresenter");
        this.dependencies = deps;
        settings = SessionManager.SessionManagerHolder.getInstance().getSettings();
        SessionManager manager = SessionManager.SessionManagerHolder.getInstance();
        SessionManagerListener managerListener = new SessionManagerListener(this, deps);
        synchronized (manager.lock) {
            manager.listeners.add(managerListener);
        }
        manager.handler.post(new ListenerAddedTask(manager, managerListener));
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Package-visible entry used by SingletonHolder; the byte argument is ignored and the call
     * forwards to the private constructor.
     */
    SessionPresenter(PresenterDependencies deps, byte ignored) {
        this(deps);
    }

    public static SessionPresenter getInstance() {
        // The first call loads SingletonHolder and so creates the presenter.
        SessionPresenter localInstance = SingletonHolder.instance;
        return localInstance;
    }

    // Wraps a listener so that its callbacks go through ProxyHandler.
    private <T> T createProxy(T t, Class<T> c) {
        // The proxy implements only interface c and passes each call, together with the wrapped t,
        // to ProxyHandler; the cast returns a typed reference.
        Class[] interfaces = new Class[]{c};
        return c.cast(Proxy.newProxyInstance(c.getClassLoader(), interfaces, new ProxyHandler(this, t)));
    }

    /**
     * Acts only when the sharing connection never joined or has ended, and needs guestListener to
     * be non-null. A host restarts sharing on the same session, while a guest leaves and joins
     * again.
     */
    static void reconnectSharedSession(SessionPresenter presenter) {
        Logger.d(TAG, "reconnectSharedSession");
        if (!presenter.guestListener.joined || presenter.guestListener.sessionEnded) {
            if (presenter.isHost) {
                // The order matters: stopSharing2 nulls guestListener, and shareSession2 asserts
                // that it is null.
                presenter.stopSharing2();
                presenter.shareSession2();
            } else {
                // Copies the id and password first, because disconnect clears guestSessionId.
                String sessionId = presenter.guestSessionId;
                String password = presenter.guestPassword;
                // Passing false skips one refresh, since newGuestSession refreshes anyway. Because
                // disconnect nulls hostSession, newGuestSession makes a fresh join instead of
                // continuing the old one.
                presenter.disconnect(false);
                presenter.newGuestSession(sessionId, password);
            }
        }
    }

    /**
     * Set by SharedSessionListener callbacks and published as sharedSessionConnectionProblem; for
     * example, onServiceNotFound picks NETWORK_NOT_FOUND or SERVICE_NOT_FOUND depending on device
     * connectivity.
     */
    public enum SessionError {
        NETWORK_NOT_FOUND,
        SERVICE_NOT_FOUND,
        SESSION_IS_FULL,
        WRONG_PASSWORD,
        SESSION_NOT_FOUND,
        SESSION_EXPIRED,
        INTERNAL_ERROR,
        INTERNAL_SERVER_ERROR;
    }

    /**
     * Set by BoardListener callbacks, one value per event, and published as
     * boardConnectionProblem; for example, onPoweredOffOrOutOfRange gives NOT_FOUND.
     */
    public enum BoardError {
        BLUETOOTH_NOT_ENABLED,
        NOT_FOUND,
        TWO_WAY_INK_NOT_SUPPORTED,
        ALREADY_IN_USE,
        CONNECTION_LOST,
        INTERNAL_ERROR,
        WORKSPACE_REJECTED,
        NON_PANCAN_BOARD;
    }

    /**
     * There is no duplicate check, so a listener added twice is called twice per refresh. A new
     * listener gets the current snapshot at once instead of waiting for the next change.
     */
    public final void addListener(PresentationListener listener) {
        this.listeners.add(listener);
        listener.onPresentationInfo(buildPresentationInfo());
    }

    /**
     * Needs hostSession to be null. The plain BoardListener is kept in a field and only its proxy
     * goes to Session2, so the callbacks write the fields that buildPresentationInfo later reads.
     */
    public final void newHostSession(String url) {
        Logger.d(TAG, "newHostSession: %s", new Object[]{url});
        Asserts.assertNull(null, this.hostSession);
        this.boardListener = new BoardListener();
        BoardConnection.BoardEventListener connectionListener = (BoardConnection.BoardEventListener) createProxy(this.boardListener, BoardConnection.BoardEventListener.class);
        Session2.SnapshotListener sessionListener = (Session2.SnapshotListener) createProxy(new SnapshotListener(), Session2.SnapshotListener.class);
        this.hostSession = Session2.startHostingWithoutName(url, connectionListener, sessionListener);
        this.isHost = true;
        this.sessionUrl = url;
        // A new host session starts with hasSharedBefore false.
        this.isSharing = false;
        refresh();
    }

    /**
     * If a session already exists, this only refreshes and ignores sessionId and password.
     */
    public final void newGuestSession(String sessionId, String password) {
        // The password is redacted before it is logged; a null password is logged as null.
        Logger.d(TAG, "newGuestSession: %s, %s", new Object[]{sessionId, password != null ? Logger.redact(password) : null});
        if (this.hostSession == null) {
            this.guestListener = new SharedSessionListener();
            SharedSessionConnection.SessionListener guestListener = (SharedSessionConnection.SessionListener) createProxy(this.guestListener, SharedSessionConnection.SessionListener.class);
            Session2.SnapshotListener sessionListener = (Session2.SnapshotListener) createProxy(new SnapshotListener(), Session2.SnapshotListener.class);
            this.hostSession = Session2.joinAsGuest(sessionId, password, guestListener, sessionListener);
            this.isHost = false;
            this.guestPassword = password;
            this.guestSessionId = sessionId;
        } else {
            Logger.d(TAG, "newGuestSession: Continue existing session");
        }
        refresh();
    }

    /**
     * Same flow as newHostSession, but it also stores the identifier and name; the non-null
     * sessionKey later steers reconnectBoard2 to this method.
     */
    public final void newHostSessionFromSnapshot(String url, String identifier, String name) {
        Logger.d(TAG, "newHostSessionFromSnapshot: %s, %s, %s", new Object[]{url, identifier, name});
        Asserts.assertNull(null, this.hostSession);
        this.boardListener = new BoardListener();
        BoardConnection.BoardEventListener boardConnectionListener = (BoardConnection.BoardEventListener) createProxy(this.boardListener, BoardConnection.BoardEventListener.class);
        Session2.SnapshotListener hostSessionListener = (Session2.SnapshotListener) createProxy(new SnapshotListener(), Session2.SnapshotListener.class);
        this.hostSession = Session2.startHosting(url, identifier, boardConnectionListener, hostSessionListener);
        this.isHost = true;
        this.sessionUrl = url;
        this.sessionKey = identifier;
        this.snapshotId = name;
        this.isSharing = false;
        refresh();
    }

    /**
     * Closes the session, drops the board, cancels both pending waits and clears the connection
     * fields. Each cancel() also nulls its own field. isHost, isSharing and guestPassword are left
     * as they are.
     */
    public void disconnect(boolean shouldRefresh) {
        Logger.d(TAG, "disconnect");
        if (this.hostSession != null) {
            this.hostSession.close();
            this.hostSession = null;
        }
        this.boardListener = null;
        if (this.bluetoothListener != null) {
            this.bluetoothListener.cancel();
        }
        this.sessionUrl = null;
        this.sessionKey = null;
        this.snapshotId = null;
        this.guestListener = null;
        this.guestSessionId = null;
        if (this.networkListener != null) {
            this.networkListener.cancel();
        }
        // Callers that start a new session right away pass false, so listeners see only the final
        // state.
        if (shouldRefresh) {
            refresh();
        }
    }

    /**
     * Guest-only: the shared session stays open and only the guest's board is dropped. sessionUrl
     * is cleared, so reconnectBoard2 reads it before calling here.
     */
    private void disconnectGuestBoard() {
        Logger.d(TAG, "disconnectGuestBoard");
        Asserts.checkNot(null, isHost);
        if (this.hostSession != null) {
            this.hostSession.disconnectGuestBoard();
        }
        this.boardListener = null;
        if (this.bluetoothListener != null) {
            this.bluetoothListener.cancel();
        }
        this.sessionUrl = null;
        refresh();
    }

    /**
     * Does nothing if there is no session, the session is closed, an app-wide update is running,
     * the updater is already in progress, or it has no session layer. The checks and the start run
     * under the session's stateLock.
     */
    public final void startFirmwareUpdate2(boolean force, String firmwareVersion) {
        if (this.hostSession != null) {
            Session2 hostSession = this.hostSession;
            synchronized (hostSession.stateLock) {
                if (!hostSession.closed && !App.getInstance().updateState.isUpdating()) {
                    Logger.d(Session2.LOG_TAG, "startFirmwareUpdate()");
                    Asserts.assertNotNull(null, hostSession.boardConnection);
                    FirmwareUpdater updater = hostSession.boardConnection.firmwareUpdater;
                    if (!updater.inProgress) {
                        SessionLayer sessionLayer = updater.sessionLayer;
                        if (sessionLayer != null) {
                            updater.controller.startUpdate(sessionLayer, force, firmwareVersion);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh snapshot on every call from the presenter fields, the BoardListener and the
     * SharedSessionListener; groups whose listener is null keep their default values.
     */
    public final PresentationInfo buildPresentationInfo() {
        PresentationInfo ret = new PresentationInfo();
        ret.isHost = this.isHost;
        ret.session = this.hostSession;
        ret.hasBoardConnection = this.boardListener != null;
        ret.hasSharedBefore = this.isSharing;
        if (this.hostSession != null) {
            ret.snapshotCount = this.hostSession.getSnapshotCount();
            ret.guestUrl = this.hostSession.getName();
        }
        if (this.boardListener != null) {
            ret.boardInfo = this.boardListener.boardInfo;
            // The board counts as connecting while no board info has arrived, while a Bluetooth
            // wait is pending, or during a host reconnect. For example, after reconnectBoard2 on a
            // connected host, ignoreNextConnect makes this true even though boardInfo is still
            // set.
            ret.boardConnecting = this.boardListener.boardInfo == null || this.bluetoothListener != null || this.boardListener.ignoreNextConnect;
            ret.hostUrl = this.sessionUrl;
            ret.hostPassword = this.sessionKey;
            ret.snapshotName = this.snapshotId;
            ret.boardProblem = this.boardListener.boardProblem;
            // A board error is hidden while the Bluetooth wait is still pending.
            ret.boardConnectionProblem = this.bluetoothListener != null ? null : this.boardListener.boardConnectionProblem;
            ret.boardDisconnected = this.boardListener.boardDisconnected;
            // The connected flag and analog flag come from the board only for a host; for a guest
            // they come from the sharing session below.
            if (this.isHost && this.boardListener.boardInfo != null) {
                ret.hasConnected = true;
                ret.isAnalog = this.boardListener.boardInfo.getAnalog();
            }
        }
        boolean hasConnection = this.guestListener != null;
        ret.hasSharedSessionConnection = hasConnection;
        if (hasConnection) {
            // A guest has its joined session id here; a host has none, so the sharing code built
            // in onSessionStarted is used instead.
            String string = this.guestSessionId != null ? this.guestSessionId : this.guestListener.sharingCode;
            ret.guestId = string;
            ret.expiringSoon = this.guestListener.expiringSoon;
            ret.sharedSessionConnecting = !this.guestListener.joined;
            // The sharing error is withheld while a network wait is pending.
            ret.sharedSessionConnectionProblem = this.networkListener == null ? this.guestListener.sessionError : null;
            ret.sharedSessionConnectionIssue = this.guestListener.connectionProblem;
            ret.sharedSessionEnded = this.guestListener.sessionEnded;
            ret.joinCount = this.guestListener.viewerCount;
            ret.maxViewers = this.guestListener.viewerLimit;
            if (!this.isHost) {
                // For a guest, the shared session's name replaces the name taken from hostSession.
                ret.guestUrl = this.guestListener.sessionName;
                if (this.guestListener.joined) {
                    ret.hasConnected = true;
                    ret.isAnalog = this.guestListener.analogBoard;
                }
            }
        }
        ret.settings = this.settings;
        Logger.e(TAG, "presentation info: %s", new Object[]{ret});
        return ret;
    }

    public final void removeListener(PresentationListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Guest-only: needs an open guest session and no board yet. Connecting happens under stateLock
     * and is skipped if the session has closed; boardListener and sessionUrl are set either way.
     */
    public final void addGuestBoard2(String url) {
        Logger.d(TAG, "addGuestBoard: %s", new Object[]{url});
        Asserts.assertNotNull(null, this.hostSession);
        Asserts.checkNot(null, this.isHost);
        Asserts.assertNull(null, this.boardListener);
        Session2 hostSession = this.hostSession;
        this.boardListener = new BoardListener();
        BoardConnection.BoardEventListener boardConnectionListener = (BoardConnection.BoardEventListener) createProxy(this.boardListener, BoardConnection.BoardEventListener.class);
        Logger.d(Session2.LOG_TAG, "addGuestBoard( url: %s )", new Object[]{url});
        synchronized (hostSession.stateLock) {
            if (!hostSession.closed) {
                Asserts.assertNull(null, hostSession.boardConnection);
                Asserts.check("addGuestBoard called for host instead of guest", hostSession.isGuest);
                // No continuation id is passed for a guest board.
                hostSession.connectBoard(url, null, boardConnectionListener);
            }
        }
        this.sessionUrl = url;
        refresh();
    }

    /**
     * Host-only: needs a connected board and no sharing in progress. The sharing password from
     * settings becomes the session key and is redacted in the log.
     */
    public final void shareSession2() {
        Logger.d(TAG, "shareSession");
        Asserts.assertNotNull(null, this.hostSession);
        Asserts.check("SessionPresenter.shareSession() host is false.", this.isHost);
        Asserts.assertNull(null, this.guestListener);
        Session2 hostSession = this.hostSession;
        String token = SessionManager.SessionManagerHolder.getInstance().getSettings().password;
        this.guestListener = new SharedSessionListener();
        SharedSessionConnection.SessionListener viewerListener = (SharedSessionConnection.SessionListener) createProxy(this.guestListener, SharedSessionConnection.SessionListener.class);
        Logger.d(Session2.LOG_TAG, "shareSession( %s )", new Object[]{Logger.redact(token)});
        synchronized (hostSession.stateLock) {
            if (!hostSession.closed) {
                Asserts.check("Creating a sharing session, should be host, but is guest.", !hostSession.isGuest);
                Asserts.assertNotNull(null, hostSession.boardConnection);
                SharedSessionConnection.HostParams config = new SharedSessionConnection.HostParams();
                config.name = hostSession.sessionId;
                config.connectionData = hostSession.messageQueue;
                SessionManager.SessionSettings sessionSettings = hostSession.preferences.getSettings();
                config.sessionKey = token;
                config.authToken = hostSession.getName();
                // Whether to reserve a fixed session name, and which name, both come from the
                // session's own settings.
                config.reserveSession = sessionSettings.isStatic;
                config.reservedSessionName = sessionSettings.staticLink;
                config.nameResolver = new NameResolverAdapter(hostSession);
                // A multicast listener lets both the presenter's proxied listener and the
                // session's own SessionEventListener receive every sharing event.
                hostSession.activeListener = hostSession.new SessionEventListener();
                hostSession.guestListener = Session2.createMulticast(SharedSessionConnection.SessionListener.class,
                        new SharedSessionConnection.SessionListener[]{viewerListener, hostSession.activeListener});
                MonotonicClock clock = hostSession.clock;
                SharedSessionConnection.SessionListener combinedListener = hostSession.guestListener;
                hostSession.guestSession = new SharedSessionConnection(config, clock, combinedListener);
            }
        }
        // Marks hasSharedBefore even if the session had closed and no sharing connection was made.
        this.isSharing = true;
        refresh();
    }

    /**
     * Needs hostSession to be non-null; the value comes from the session clock's nextTimestamp.
     */
    public final long getSessionDuration() {
        return this.hostSession.clock.nextTimestamp();
    }

    /**
     * For a host the board is the session, so everything is torn down and a refresh follows; a
     * guest drops only its board.
     */
    public final void disconnectBoard() {
        Logger.d(TAG, "disconnectBoard");
        if (isHost) {
            disconnect(true);
        } else {
            disconnectGuestBoard();
        }
    }

    /**
     * Host-only and needs active sharing. The sharing connection is closed under stateLock, then
     * the presenter's sharing state and any network wait are cleared.
     */
    public final void stopSharing2() {
        Logger.d(TAG, "stopSharing");
        Asserts.assertNotNull(null, this.hostSession);
        Asserts.check("SessionPresenter.stopSharing() host is false.", this.isHost);
        Asserts.assertNotNull(null, this.guestListener);
        Session2 hostSession = this.hostSession;
        Logger.d(Session2.LOG_TAG, "stopSharing()");
        synchronized (hostSession.stateLock) {
            if (!hostSession.closed && hostSession.guestSession != null) {
                Asserts.check("stopSharing() should be host but is guest.", !hostSession.isGuest);
                hostSession.guestSession.close(true);
                hostSession.guestSession = null;
            }
        }
        // With guestListener null, snapshots report hasSharedSessionConnection as false.
        this.guestListener = null;
        if (this.networkListener != null) {
            this.networkListener.cancel();
        }
        Analytics.sendEvent(AppContext.Holder.getInstance().context, R.string.category_session, R.string.action_stop_session, R.string.label_stop_session);
        refresh();
    }

    /**
     * Needs boardListener to be set for a host. There are three paths: reconnect a host board that
     * has connected before, rebuild a host session that never connected, or replace a guest's
     * board.
     */
    public final void reconnectBoard2() {
        Logger.d(TAG, "reconnectBoard");
        if (this.isHost) {
            if (this.boardListener.boardInfo != null) {
                // The next onBoardConnected keeps the old boardInfo, and snapshots show the board
                // as connecting until that connect or a healthy signal arrives.
                this.boardListener.ignoreNextConnect = true;
                this.boardListener.boardConnectionProblem = null;
                Session2 hostSession = this.hostSession;
                Logger.d(Session2.LOG_TAG, "reconnectBoard()");
                synchronized (hostSession.stateLock) {
                    if (!hostSession.closed) {
                        Asserts.check("Reconnecting board as guest, but should be host.", !hostSession.isGuest);
                        Asserts.assertNotNull(null, hostSession.boardConnection);
                        if (hostSession.continueId == null) {
                            hostSession.boardConnection.reconnect();
                        } else {
                            // Snapshot sessions need a fresh board connection
                            hostSession.boardConnection.disconnect();
                            hostSession.boardConnection = null;
                            hostSession.connectBoard(hostSession.initialBoardUrl, hostSession.continueId, hostSession.boardListener);
                        }
                    }
                }
                refresh();
            } else {
                // No board info means the board never connected, so the whole session is rebuilt
                // from the saved URL, key and name. They are copied first because disconnect
                // clears them.
                String url = this.sessionUrl;
                String key = this.sessionKey;
                String snapshotName = this.snapshotId;
                disconnect(false);
                // With no saved key the session is rebuilt plainly, otherwise from the snapshot.
                if (key == null) {
                    newHostSession(url);
                } else {
                    newHostSessionFromSnapshot(url, key, snapshotName);
                }
            }
        } else {
            // The URL is saved before disconnectGuestBoard clears it. That call also nulls
            // boardListener, which addGuestBoard2 asserts.
            String url2 = this.sessionUrl;
            disconnectGuestBoard();
            addGuestBoard2(url2);
        }
    }

    /**
     * A host only stops sharing and keeps its board session; a guest leaves the session entirely.
     */
    public final void disconnectSharedSession() {
        Logger.d(TAG, "disconnectSharedSession");
        if (this.isHost) {
            stopSharing2();
        } else {
            disconnect(true);
        }
    }

    /**
     * Called on whatever thread runs the command or callback; listeners are invoked synchronously.
     */
    public void refresh() {
        Iterator it;
        // A refresh requested from inside a listener is posted to the front of the main queue
        // instead of walking the list again mid-iteration.
        if (this.refreshing) {
            Logger.d(TAG, "posting immediate refresh");
            this.mainHandler.postAtFrontOfQueue(new RefreshRunnable(this));
        } else {
            Logger.d(TAG, "refresh");
            this.refreshing = true;
            PresentationInfo presentationInfo = buildPresentationInfo();
            it = this.listeners.iterator();
            while (it.hasNext()) {
                PresentationListener listener = (PresentationListener) it.next();
                listener.onPresentationInfo(presentationInfo);
            }
            // Cleared after every listener has run, so the next top-level call iterates again.
            this.refreshing = false;
        }
    }

    /**
     * Holds the board state written by BoardConnection callbacks; each callback changes one field
     * and refreshes.
     */
    final class BoardListener implements BoardConnection.BoardEventListener {
        /**
         * Times one board connection; started on each connect and reported at most once.
         */
        private MonotonicClock sessionTimer;
        public boolean boardDisconnected;
        public DeviceInformation boardInfo;
        public StatusText.Triple boardProblem;
        public BoardError boardConnectionProblem;
        public boolean connectionHealthy;
        public boolean ignoreNextConnect;

        private BoardListener() {
        }

        @Override
        public final void onBoardConnected(DeviceInformation deviceInformation) {
            Logger.d(TAG, "connected: %s", new Object[]{deviceInformation});
            // The timer restarts on every connect, including a reconnect whose info is ignored.
            this.sessionTimer = new MonotonicClock();
            this.sessionTimer.trySyncOffset(0L);
            // During a reconnect the earlier boardInfo is kept and the flag is consumed, so only
            // the first connect afterwards is ignored.
            if (this.ignoreNextConnect) {
                this.ignoreNextConnect = false;
            } else {
                this.boardInfo = deviceInformation;
            }
            refresh();
        }

        @Override
        public final void onConnectionLost() {
        }

        @Override
        public final void onBoardInUse() {
            Logger.d(TAG, "boardInUse");
            this.boardConnectionProblem = BoardError.ALREADY_IN_USE;
            refresh();
        }

        @Override
        public final void onBoardNotSupported() {
            Logger.d(TAG, "boardNotSupported");
            this.boardConnectionProblem = BoardError.TWO_WAY_INK_NOT_SUPPORTED;
            refresh();
        }

        @Override
        public final void onFailedWithError() {
            Logger.d(TAG, "failedWithError");
            this.boardConnectionProblem = BoardError.INTERNAL_ERROR;
            refresh();
        }

        @Override
        public final void onBoardConnectionLost() {
            Logger.d(TAG, "connectionLost");
            this.boardConnectionProblem = BoardError.CONNECTION_LOST;
            // Losing the connection ends the timed board session.
            resetSessionTimer();
            refresh();
        }

        @Override
        public final void onPoweredOffOrOutOfRange() {
            Logger.d(TAG, "poweredOffOrOutOfRange");
            this.boardConnectionProblem = BoardError.NOT_FOUND;
            resetSessionTimer();
            refresh();
        }

        @Override
        public final void onBluetoothDisabled() {
            Logger.d(TAG, "bluetoothDisabled");
            this.boardConnectionProblem = BoardError.BLUETOOTH_NOT_ENABLED;
            refresh();
        }

        @Override
        public final void onWorkspaceRejected() {
            Logger.d(TAG, "boardNotSupported");
            this.boardConnectionProblem = BoardError.WORKSPACE_REJECTED;
            refresh();
        }

        @Override
        public final void onConnectionHealthChanged(boolean connected) {
            Logger.d(TAG, "connectionHealthChanged: %s", new Object[]{connected});
            // A healthy signal also ends the reconnect phase, so boardConnecting can become false.
            this.connectionHealthy = connected;
            if (this.ignoreNextConnect && connected) {
                this.ignoreNextConnect = false;
            }
            refresh();
        }

        @Override
        public final void onNonPancanBoard() {
            Logger.d(TAG, "not pancan board");
            this.boardConnectionProblem = BoardError.NON_PANCAN_BOARD;
            refresh();
        }

        // Reports how long the board session lasted.
        private void resetSessionTimer() {
            // Nulling the timer afterwards means a second loss event for the same connection sends
            // no further timing.
            if (this.sessionTimer != null) {
                AppContext appContext = AppContext.Holder.getInstance();
                long elapsed = this.sessionTimer.nextTimestamp();
                Analytics.sendTiming(appContext.context, R.string.category_timing, elapsed, R.string.variable_board_session_length, R.string.label_timimng_board_session_length);
                this.sessionTimer = null;
            }
        }

        @Override
        public final void onDisconnectedAtBoard() {
            Logger.d(TAG, "disconnectedAtBoard");
            // Nothing in this listener clears this flag; it stays true until a new BoardListener
            // replaces this one.
            this.boardDisconnected = true;
            resetSessionTimer();
            refresh();
        }

        // Maps each raw status to a severity and keeps the most severe one as the board problem.
        @Override
        public final void onDeviceStatus(DeviceStatus deviceStatus) {
            // Power severity stays 6 for the two power codes that have an empty case below.
            int powerError = 6;
            Logger.d(TAG, "receivedDeviceStatus: %s", new Object[]{deviceStatus});
            int generalStatus = deviceStatus.getGeneralStatus();
            int mechanismStatus = deviceStatus.getStorageStatus();
            int powerStatus = deviceStatus.getNetworkStatus();
            int generalError;
            // Listed raw codes map to fixed severities; any other code goes through
            // StatusText.parseFlag. The three statuses become categories 1, 2 and 3 of the Triple.
            switch (generalStatus) {
                case 45043:
                case 45047: {
                    generalError = 3;
                    break;
                }
                case 45045: {
                    generalError = 5;
                    break;
                }
                case 49138: {
                    generalError = 6;
                    break;
                }
                case 49150: {
                    generalError = 1;
                    break;
                }
                case 57334: {
                    generalError = 4;
                    break;
                }
                case 61423:
                case 61436:
                case 61437: {
                    generalError = -1;
                    break;
                }
                default: {
                    generalError = StatusText.parseFlag(generalStatus);
                    break;
                }
            }
            int mechanismError;
            switch (mechanismStatus) {
                case 57332:
                case 57337:
                case 57338:
                case 57339: {
                    mechanismError = 2;
                    break;
                }
                case 65521: {
                    mechanismError = -1;
                    break;
                }
                default: {
                    mechanismError = StatusText.parseFlag(mechanismStatus);
                    break;
                }
            }
            switch (powerStatus) {
                case 61420:
                case 61421:
                case 61422: {
                    powerError = -1;
                    break;
                }
                case 65520:
                case 65528: {
                    break;
                }
                default: {
                    powerError = StatusText.parseFlag(powerStatus);
                    break;
                }
            }
            // When any category is negative, every non-negative one is pushed to
            // Integer.MIN_VALUE, so a negative result beats any positive severity in the choice
            // below. For example, general -1, mechanism 2 and power 6 become -1, MIN and MIN, and
            // general wins.
            if (generalError < 0) {
                if (mechanismError >= 0) {
                    mechanismError = Integer.MIN_VALUE;
                }
                if (powerError >= 0) {
                    powerError = Integer.MIN_VALUE;
                }
            } else if (mechanismError < 0) {
                if (powerError >= 0) {
                    powerError = Integer.MIN_VALUE;
                    generalError = Integer.MIN_VALUE;
                } else {
                    generalError = Integer.MIN_VALUE;
                }
            } else if (powerError < 0) {
                mechanismError = Integer.MIN_VALUE;
                generalError = Integer.MIN_VALUE;
            }
            StatusText.Triple newProblem;
            // All three at zero means no problem, and boardProblem becomes null.
            if (generalError == 0 && mechanismError == 0 && powerError == 0) {
                newProblem = null;
            } else if (generalError >= mechanismError && generalError >= powerError) {
                newProblem = new StatusText.Triple(1, generalStatus, generalError);
            } else if (mechanismError >= powerError) {
                newProblem = new StatusText.Triple(2, mechanismStatus, mechanismError);
            } else {
                newProblem = new StatusText.Triple(3, powerStatus, powerError);
            }
            // This compares references, so any newly built Triple counts as a change; only null
            // followed by null skips the refresh.
            if (newProblem != this.boardProblem) {
                Logger.d(TAG, "device status problem changed: %s", new Object[]{this.boardProblem});
                this.boardProblem = newProblem;
                refresh();
            }
        }
    }

    /**
     * A snapshot event only refreshes, which republishes the snapshotCount read from hostSession.
     */
    final class SnapshotListener implements Session2.SnapshotListener {
        private SnapshotListener() {
        }

        @Override
        public final void onSnapshot(TimedSnapshot snapshot) {
            Logger.d(TAG, "snapshotSaved: %s", new Object[]{snapshot});

            refresh();
        }
    }

    /**
     * Tracks one sharing connection for either role; buildPresentationInfo reads these fields, and
     * each callback refreshes.
     */
    public final class SharedSessionListener implements SharedSessionConnection.SessionListener {
        public String sharingCode;
        public int viewerCount;
        public int viewerLimit;
        public String sessionName;
        public boolean expiringSoon;
        public boolean connectionProblem;
        public boolean sessionEnded;
        public boolean joined;
        public SessionError sessionError;
        /**
         * Pending main-handler tasks for the one-minute warning and for expiry, kept so they can
         * be removed when a new expiry arrives.
         */
        public Runnable expiringTask;
        public Runnable expiredTask;
        private boolean analogBoard;
        /**
         * Saved on join for the join analytics in onSizeChanged.
         */
        private DeviceInformation boardInfo;

        private SharedSessionListener() {
        }

        /**
         * The analytics event depends on phase: an issue after joining is a connectivity issue,
         * and one before joining is a share error.
         */
        private void showShareError() {
            if (this.joined) {
                Analytics.sendEvent(AppContext.Holder.getInstance().context, R.string.category_share, R.string.action_sharing_connectivity_issue, R.string.label_error);
            } else {
                Analytics.sendEvent(AppContext.Holder.getInstance().context, R.string.category_share, R.string.action_share_error, R.string.label_share_error);
            }
        }

        @Override
        public final void onHealthChanged(boolean healthy, boolean secondary) {
            Logger.d(TAG, "communicationHealthChanged: %s, %s", new Object[]{healthy, secondary});
            // Acts only when the state flips. For example, with connectionProblem false, healthy
            // false matches, so connectionProblem becomes true; healthy true leaves it alone. The
            // secondary flag is only logged.
            if (this.connectionProblem == healthy) {
                boolean healthyBool = true;
                this.connectionProblem = healthy ? false : healthyBool;
                refresh();
            }
        }

        @Override
        public final void onInvalidPassword() {
            Logger.d(TAG, "passwordRejected");
            this.sessionError = SessionError.WRONG_PASSWORD;
            refresh();
        }

        @Override
        public final void onJoinFailed() {
            Logger.d(TAG, "sessionNotFound");
            this.sessionError = SessionError.SESSION_NOT_FOUND;
            showShareError();
            refresh();
        }

        @Override
        public final void onConnected() {
            Logger.d(TAG, "closed");
        }

        @Override
        public final void onSessionReady(DeviceInformation boardInfo, String token, String name) {
            Logger.d(TAG, "joined: %s, %s, %s", new Object[]{boardInfo, token, name});
            // A guest becomes joined here; the name and board details come from the host.
            this.joined = true;
            this.sessionName = name;
            this.analogBoard = boardInfo.getAnalog();
            this.boardInfo = boardInfo;
            refresh();
        }

        @Override
        public final void onSessionNotFound() {
            Logger.d(TAG, "sessionEnded");
            // The session disappearing during the final minute counts as expiry; at any other time
            // it is reported as ended.
            if (this.expiringSoon) {
                this.sessionError = SessionError.SESSION_EXPIRED;
            } else {
                this.sessionEnded = true;
            }
            refresh();
        }

        @Override
        public final void onNoResponse() {
            Logger.d(TAG, "failedWithError");
            this.sessionError = SessionError.INTERNAL_ERROR;
            showShareError();
            refresh();
        }

        @Override
        public final void onSizeChanged(int viewerCount, int viewerLimit) {
            Logger.d(TAG, "viewerCountChanged: %d, %d", new Object[]{viewerCount, viewerLimit});
            int oldCount = this.viewerCount;
            this.viewerCount = viewerCount;
            this.viewerLimit = viewerLimit;
            // Listeners are updated before any analytics are sent.
            refresh();
            // A guest reports the first viewer joining its session.
            if (!SessionPresenter.this.buildPresentationInfo().isHost && oldCount == 0 && viewerCount > 0) {
                AppContext appContext = AppContext.Holder.getInstance();
                DeviceInformation info = this.boardInfo;
                PresentationInfo ret = SessionPresenter.getInstance().buildPresentationInfo();
                Analytics.sendEvent(appContext.context, R.string.category_session, R.string.action_join_session, R.string.label_join_session);

                // This uses the board info saved in onSessionReady, and the board id falls back to
                // the friendly name when there is no address.
                String address = info.getAddressString() != null ? info.getAddressString() : info.getFriendlyName();
                AnalyticsEventLogger.trackEventWithData(appContext.context, R.string.action_join_session,
                        new Pair<Integer, Object>(Integer.valueOf(R.string.label_join_count), Integer.valueOf(ret.joinCount)),
                        new Pair<Integer, Object>(Integer.valueOf(R.string.label_board_model), Long.valueOf(info.getModelNumber())),
                        new Pair<Integer, Object>(Integer.valueOf(R.string.label_board_id), address),
                        new Pair<Integer, Object>(Integer.valueOf(R.string.label_board_height), Integer.valueOf(info.getPhysicalHeight())),
                        new Pair<Integer, Object>(Integer.valueOf(R.string.label_board_width), Integer.valueOf(info.getPhysicalWidth())));
            }
        }

        @Override
        public final void onNameChanged(String name) {
            Logger.d(TAG, "nameChanged: %s", new Object[]{name});
            this.sessionName = name;
            refresh();
        }

        @Override
        public final void onSessionStarted(String url, String token, String name, int initialViewers, int userLimit) {
            Logger.d(TAG, "created: %s, %s, %s, %d, %d", new Object[]{url, token, name, initialViewers, userLimit});
            // A host becomes joined when its sharing session is created.
            this.joined = true;
            this.viewerCount = initialViewers;
            this.viewerLimit = userLimit;
            this.sessionName = name;
            new ServiceAddressResolver(true);
            // The sharing code is built from the subdomain of the service URL plus the token.
            String sessionCode = ServiceAddressResolver.subdomainFromHost(url);
            this.sharingCode = new ServiceAddressResolver(true).buildSessionUrl(sessionCode, token);
            refresh();
        }

        @Override
        public final void onUserLimitExceeded() {
            Logger.d(TAG, "userLimitExceeded");
            this.sessionError = SessionError.SESSION_IS_FULL;
            showShareError();
            refresh();
        }

        @Override
        public final void onServiceNotFound() {
            Logger.d(TAG, "failedToReachService");
            PresenterDependencies deps = SessionPresenter.this.dependencies;
            // Device connectivity at this moment decides which error is shown.
            boolean connected = NetworkConnectivityMonitor.MonitorHolder.getInstance().isConnected();
            Logger.d(TAG, "connected: %s", new Object[]{connected});
            if (connected) {
                this.sessionError = SessionError.SERVICE_NOT_FOUND;
            } else {
                this.sessionError = SessionError.NETWORK_NOT_FOUND;
            }
            showShareError();
            refresh();
        }

        @Override
        public final void onInternalError() {
            Logger.d(TAG, "internalServerErrorOccured");
            this.sessionError = SessionError.INTERNAL_SERVER_ERROR;
            // Listeners see the error while guestListener still exists; disconnectSharedSession
            // then stops sharing as host or leaves entirely as guest.
            refresh();
            SessionPresenter.this.disconnectSharedSession();
        }

        @Override
        public final void onClockOffset(long expiration) {
            Logger.d(TAG, "expirationChanged: %s", new Object[]{expiration});
            boolean oldExpiring = this.expiringSoon;
            // Expiry is counted in milliseconds, and under one minute counts as expiring soon. For
            // example, 90000 gives false, a warning task after 30000 ms and an expiry task after
            // 90000 ms; 45000 gives true, no warning task and expiry after 45000 ms.
            this.expiringSoon = expiration < 60000L;
            if (this.expiringSoon != oldExpiring) {
                refresh();
            }
            // Only a host schedules tasks, and each new value replaces any earlier ones.
            if (isHost) {
                // Schedule a warning one minute before expiry and the expiry itself.
                if (this.expiringTask != null) {
                    mainHandler.removeCallbacks(this.expiringTask);
                }
                if (expiration > 60000L) {
                    Logger.d(TAG, "posting expiring task: %s", new Object[]{expiration - 60000L});
                    mainHandler.postDelayed(this.expiringTask = new ExpiringTask(this), expiration - 60000L);
                }
                if (this.expiredTask != null) {
                    mainHandler.removeCallbacks(this.expiredTask);
                }
                Logger.d(TAG, "posting expired task: %s", new Object[]{expiration});
                mainHandler.postDelayed(this.expiredTask = new ExpiredTask(this), expiration);
            }
        }
    }

    /**
     * A pending network wait: while it is the presenter's networkListener, sharing errors are
     * hidden. cancel() and run() both end the wait, clear the presenter field and unregister from
     * the connectivity monitor.
     */
    public final class NetworkListener implements NetworkConnectivityMonitor.ConnectivityListener, Runnable {
        public boolean active = true;

        private NetworkListener() {
        }

        public NetworkListener(byte ignored) {
            this();
        }

        public final void cancel() {
            Logger.d(TAG, "network listener cancelled");
            this.active = false;
            networkListener = null;
            NetworkConnectivityMonitor.MonitorHolder.getInstance().removeListener(this);
        }

        @Override
        public final void onConnectivityChanged(boolean connected) {
            // Hands the change to a ConnectivityRunnable on the main handler instead of acting on
            // the caller's thread.
            mainHandler.post(new ConnectivityRunnable(this, connected));
        }

        @Override
        public final void run() {
            Logger.d(TAG, "network listener timed out: %s", new Object[]{active});
            // The active check lets only the first of cancel or timeout take effect, so a
            // cancelled wait does not refresh again.
            if (this.active) {
                this.active = false;
                networkListener = null;
                NetworkConnectivityMonitor.MonitorHolder.getInstance().removeListener(this);
                refresh();
            }
        }
    }

    /**
     * A pending Bluetooth wait: while it is the presenter's bluetoothListener, the board shows as
     * connecting and board errors are hidden. It ends through cancel() or its timed run().
     */
    public final class BluetoothListener implements Runnable, BluetoothMonitor.StateListener {

        public boolean active = true;

        private BluetoothListener() {
        }

        public BluetoothListener(byte ignored) {
            this();
        }

        public final void cancel() {
            Logger.d(TAG, "bluetooth listener cancelled");
            active = false;
            bluetoothListener = null;
            BluetoothMonitor.Holder.getInstance().removeListener(this);
        }

        @Override
        public final void onStateChanged(boolean enabled) {
            // Hands the state change to a BluetoothStateRunnable on the main handler.
            mainHandler.post(new BluetoothStateRunnable(this, enabled));
        }

        @Override
        public final void run() {
            Logger.d(TAG, "bluetooth listener timed out: %s", new Object[]{active});
            // After a timeout, the refresh publishes any board error that was hidden.
            if (active) {
                active = false;
                bluetoothListener = null;
                BluetoothMonitor.Holder.getInstance().removeListener(this);
                refresh();
            }
        }
    }

    /**
     * A fresh value object built by buildPresentationInfo for each refresh; fields not set for the
     * current role keep their defaults.
     */
    public static final class PresentationInfo {

        public String hostUrl;
        public BoardError boardConnectionProblem;
        public boolean boardDisconnected;
        public String hostPassword;
        public StatusText.Triple boardProblem;
        public boolean hasConnected;
        public boolean isAnalog;
        public DeviceInformation boardInfo;
        public boolean sharedSessionConnectionIssue;
        public boolean sharedSessionEnded;
        public String guestId;
        public SessionError sharedSessionConnectionProblem;
        public boolean sharedSessionConnecting;
        public boolean expiringSoon;
        public int joinCount;
        public boolean hasSharedSessionConnection;
        public String snapshotName;
        public SessionManager.SessionSettings settings;
        public int maxViewers;
        public boolean hasBoardConnection;
        public boolean boardConnecting;
        public Object session;
        public int snapshotCount;
        public String guestUrl;
        public boolean isHost;
        public boolean hasSharedBefore;

        /**
         * Prints only the groups that apply: nothing beyond the session when it is null, board
         * details only with a board connection, sharing details only with a sharing connection,
         * and hasSharedBefore only for a host.
         */
        @Override
        public final String toString() {
            StringBuilder strbuf = new StringBuilder();
            strbuf.append("sesion=" + session);

            String str = "";
            if (session == null) {
            } else {
                strbuf.append(", isHost=" + isHost);
                strbuf.append(", hasConnected=" + hasConnected);
                if (!hasConnected) {
                } else {
                    strbuf.append(", isAnalog=" + isAnalog);
                    strbuf.append(", snapshotCount=" + snapshotCount);
                }

                strbuf.append(", hasBoardConnection=" + hasBoardConnection);
                if (!hasBoardConnection) {
                } else {
                    strbuf.append(", boardConnecting=" + boardConnecting);
                    strbuf.append(", boardConnectionProblem=" + boardConnectionProblem);
                    strbuf.append(", boardDisconnected=" + boardDisconnected);
                    strbuf.append(", boardProblem=" + boardProblem);
                    DeviceInformation boardi = boardInfo;
                    // boardInfo prints as (analog, width x height), or as null when no board info
                    // has arrived.
                    str = null;
                    if (boardi != null) {
                        str = String.format(Locale.US, "(%s, %dx%d)",
                                boardInfo.getAnalog(),
                                boardInfo.getPhysicalWidth(),
                                boardInfo.getPhysicalHeight());
                    }

                    strbuf.append(", boardInfo=" + str);
                }


                strbuf.append(", hasSharedSessionConnection=" + hasSharedSessionConnection);
                if (!hasSharedSessionConnection) {
                } else {
                    strbuf.append(", sharedSessionConnecting=" + sharedSessionConnecting);
                    strbuf.append(", sharedSessionConnectionProblem=" + sharedSessionConnectionProblem);
                    strbuf.append(", sharedSessionEnded=" + sharedSessionEnded);

                }
                if (!isHost) {
                } else {
                    strbuf.append(", hasSharedBefore=" + hasSharedBefore);
                }

            }


            return strbuf.toString();
        }
    }

    /**
     * Called once on addListener and then on every refresh, synchronously inside refresh; a
     * refresh started from here is deferred to the front of the main queue.
     */
    public interface PresentationListener {
        void onPresentationInfo(PresentationInfo presentationInfo);
    }
}
