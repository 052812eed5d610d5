/*
 * Runs one drawing session, either as a host that connects to a board or as a guest that joins a
 * shared session, and keeps its strokes and snapshots in a snapshot store. The private constructor
 * builds the message queue, worker and main handlers, and the store, which is created fresh or
 * loaded from the continue id. It then builds the snapshot saver and either connects the board or
 * joins the session. Listeners are combined into proxies, so one event reaches the caller's
 * listener and this class's internal listeners. Shared state is guarded by stateLock, and name
 * changes take nameLock before stateLock. After close(), the public getters return null or 0.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.DeviceReset;
import com.fendevio.protocol.NullMessage;
import com.norletor.kapp.App;
import com.norletor.kapp.GalleryActivity;
import com.norletor.kapp.R;
import com.norletor.kapp.util.TimedSnapshot;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Instances come only from the three static factories, because the constructor is private.
 */
public class Session2 {
    public static final String LOG_TAG = Session2.class.getSimpleName();

    /**
     * Resolves the host session id from the subdomain setting, and splits guest session URLs into
     * a base URL and a session id.
     */
    private final ServiceAddressResolver sessionCodec;
    /**
     * Set as the last step of close(), inside stateLock. Most public methods check it under that
     * lock and return early, null or 0.
     */
    public boolean closed;
    /**
     * Guards closed, boardConnection, guestSession and nameSink. close() also takes the message
     * queue's own lock while holding this one.
     */
    public Object stateLock = new Object();
    public final SessionManager preferences;
    public final MonotonicClock clock;
    /**
     * Either created new or loaded from the file path given as the continue id. It holds the
     * persisted name and the session directory.
     */
    public Session snapshotStore;
    public String name;
    /**
     * rename() and onNameChanged() take this lock before stateLock. SnapshotRelay holds it while
     * calling snapshotListener, so a snapshot callback never runs at the same time as a name
     * change.
     */
    public final Object nameLock = new Object();
    /**
     * The same queue goes to the snapshot saver, to the board connection config and, for guests,
     * to the join params as connectionData.
     */
    public final MessageQueue messageQueue;
    public BoardConnection boardConnection;
    public SharedSessionConnection guestSession;
    private SnapshotSaver snapshotManager;
    /**
     * Runs SessionLoader off the main thread. close() quits its looper.
     */
    private final Handler workerHandler;
    /**
     * Used to deliver a snapshot load failure to the listener on the main thread.
     */
    private final Handler mainHandler;
    private final SnapshotListener snapshotListener;
    /**
     * Final, so every constructor path assigns it. It is null when loading the stored session
     * fails.
     */
    public final String sessionId;
    public boolean isGuest;
    private final Dependencies dependencies;
    /**
     * Replaced on each connectBoard() call. It stays null for a guest without a board, which is
     * why the session callbacks check it for null.
     */
    private NameSink nameSink;
    /**
     * Set only in the host branch of the constructor; it stays null for guests.
     */
    public String initialBoardUrl;
    public String continueId;
    public BoardConnection.BoardEventListener boardListener;

    /**
     * Receives each saved snapshot through SnapshotRelay. It is also handed to the loader and to
     * the error notifier.
     */
    public interface SnapshotListener {
        void onSnapshot(TimedSnapshot snapshot);
    }

    /**
     * A non-empty continueToken is treated as the file path of a stored session to load.
     */
    public static Session2 startHosting(String initialBoardUrl, String continueToken,
                  BoardConnection.BoardEventListener boardListener, SnapshotListener snapshotListener) {
        return new Session2(initialBoardUrl, continueToken, null, null, new MonotonicClock(), boardListener, null, snapshotListener, new Dependencies());
    }

    /**
     * Passes no continue id, so the constructor always creates a fresh snapshot store.
     */
    public static Session2 startHostingWithoutName(String initialBoardUrl,
                  BoardConnection.BoardEventListener boardListener, SnapshotListener snapshotListener) {
        return new Session2(initialBoardUrl, null, null, null, new MonotonicClock(), boardListener, null, snapshotListener, new Dependencies());
    }

    /**
     * A non-null url selects the guest branch. No board URL or board listener is given.
     */
    public static Session2 joinAsGuest(String url, String password, SharedSessionConnection.SessionListener guestListener, SnapshotListener snapshotListener) {
        return new Session2(null, null, url, password, new MonotonicClock(), null, guestListener, snapshotListener, new Dependencies());
    }

    
    /**
     * The order of steps matters: close() on a load failure needs workerHandler, messageQueue and
     * mainHandler to exist, and connectBoard() reads snapshotManager, so the saver is built before
     * either branch runs.
     */
    private Session2(String initalBoardUrl, String continueId, String guestUrl, String guestPassword, MonotonicClock clock, BoardConnection.BoardEventListener boardListener, SharedSessionConnection.SessionListener guestListener, SnapshotListener snapshotListener, Dependencies dependencies) {
        Logger.d(LOG_TAG, "Session()");
        this.dependencies = dependencies;
        this.name = App.createSessionName();
        this.clock = clock;
        this.preferences = SessionManager.SessionManagerHolder.getInstance();
        this.snapshotListener = snapshotListener;

        // The returned instance is discarded; only the call itself runs before isDebuggable() is
        // read.
        AppContext.Holder.getInstance();
        this.sessionCodec = new ServiceAddressResolver(AppContext.isDebuggable());

        this.messageQueue = new MessageQueue();
        this.mainHandler = HandlerProvider.getMainHandler();
        this.workerHandler = new HandlerProvider(LOG_TAG);

        // Both null and "" create a new store with a newly generated name.
        if (TextUtils.isEmpty(continueId)) {
            snapshotStore = Session.create(App.getInstance(), App.createSessionName());
        } else {
            try {
                this.snapshotStore = Session.load(new File(continueId));
            }
            catch(IOException e) {
                // On a load failure the object is closed before snapshotManager is set. Callers
                // still get an instance whose getters return null or 0.
                close();
                mainHandler.post(new SnapshotErrorNotifier(this, snapshotListener, e));
                // Assigned here because the final field must be set before the early return.
                sessionId = null;
                return;
            }

            // Replay the stored snapshot into the message queue in the background
            workerHandler.post(new SessionLoader(this, snapshotListener));
        }

        // Save results come back through SnapshotRelay.
        this.snapshotManager = new SnapshotSaver(clock, this.snapshotStore, this.messageQueue, new SnapshotRelay());

        // A missing guest URL means this device hosts the session.
        if (guestUrl == null) {
            isGuest = false;
            this.initialBoardUrl = initalBoardUrl;
            this.continueId = continueId;
            this.boardListener = boardListener;

            // The session id comes from the dynamic link settings
            sessionId = sessionCodec.resolveServiceUrl(preferences.getSettings().subdomain);

            // At this point isGuest is false, so isContinuing in the board config depends only on
            // continueId.
            connectBoard(initalBoardUrl, continueId, boardListener);
        } else {
            isGuest = true;

            // Use the raw session url as the id
            ServiceAddressResolver.SessionUrlParts parts = sessionCodec.parseSessionUrl(guestUrl);
            // Guests use the base URL of the parsed session URL as their session id.
            sessionId = parts.baseUrl;

            // Runs after isGuest is set to true, because joinSession() asserts that flag.
            joinSession(guestUrl, guestPassword, guestListener);
        }
    }

    private void joinSession(String url, String password, SharedSessionConnection.SessionListener guestListener) {
        // The password is redacted before logging.
        Logger.d(LOG_TAG, "joinSession( %s, %s )", url, Logger.redact(password));
        synchronized (stateLock) {
            // Returns without doing anything once the session is closed.
            if (closed) return;

            // Validate Preconditions
            Asserts.check("Join session called as host instead of guest", isGuest);
            // A join requires that neither a board connection nor a shared session exists yet.
            Asserts.assertNull(null, boardConnection);
            Asserts.assertNull(null, guestSession);

            // Start the session
            SharedSessionConnection.JoinParams params = new SharedSessionConnection.JoinParams();
            ServiceAddressResolver.SessionUrlParts parts = sessionCodec.parseSessionUrl(url);

            // From the parsed URL, the base URL becomes the join name and the URL's session id
            // part becomes params.password. The caller's password goes into authToken.
            params.name = parts.baseUrl;
            params.connectionData = messageQueue;
            params.password = parts.sessionId;
            params.authToken = password;

            // Assigned before the proxy is built, so the activeListener == this checks in
            // SessionEventListener match this instance.
            this.activeListener = new SessionEventListener();
            // The caller's listener is listed first, then the internal one.
            this.guestListener = createMulticast(SharedSessionConnection.SessionListener.class, guestListener, this.activeListener);

            guestSession = new SharedSessionConnection(params, clock, this.guestListener);
        }
    }

    /**
     * Proxy that is handed to the shared session connection.
     */
    public SharedSessionConnection.SessionListener guestListener;
    /**
     * Identifies the current internal listener. Callbacks from any other instance do not touch
     * nameSink.
     */
    public SharedSessionConnection.SessionListener activeListener;
    private BoardConnection.BoardEventListener boardListenerProxy;

    /**
     * Reacts to shared session events by updating nameSink, the in-memory and persisted name, and
     * the preference that records the join time.
     */
    public final class SessionEventListener extends SessionEventAdapter {
        @Override
        public void onConnected() {
            // Passes null as the session name when connected. onSessionStarted passes the server's
            // name instead.
            if (nameSink != null && activeListener == this) {
                nameSink.setSessionName(null);
            }
        }

        @Override
        public void onSessionStarted(String url, String id, String name, int widthLimit, int heightLimit) {
            Logger.d(LOG_TAG, "created()");
            synchronized (stateLock) {
                if (nameSink != null && activeListener == this) {
                    nameSink.setSessionName(name);
                }
            }
        }

        @Override
        public void onNameChanged(String newName) {
            Logger.d(LOG_TAG, "nameChanged()");
            IOException error = null;

            synchronized (nameLock) {
                synchronized (stateLock) {
                    Session2.this.name = newName;
                    try {
                        snapshotStore.setName(newName);
                    } catch (IOException e) {
                        error = e;
                        Logger.error(LOG_TAG, "Failed to persist session name", error);
                    }
                }
            }
        }

        @Override
        public void onSessionReady(DeviceInformation guest, String url, String name) {
            // Reuses onNameChanged(), so the name sent with the ready event is stored and
            // persisted.
            onNameChanged(name);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // This is wall-clock time, not the session's MonotonicClock. commit() writes the
            // preference synchronously.
            Calendar calendar = Calendar.getInstance();
            long currentTimestamp = calendar.getTimeInMillis();
            //save current time to shared preferences
            editor.putLong(App.getInstance().getString(R.string.preference_joined_timestamp), currentTimestamp).commit();
        }

        @Override
        public void onSessionNotFound() {
            Logger.d(LOG_TAG, "sessionEnded()");
            // Acts only for a guest that still holds a board connection, because
            // disconnectGuestBoard() asserts both conditions.
            if (isGuest && boardConnection != null) {
                disconnectGuestBoard();
            }
        }
    }

    /**
     * Connects SnapshotSaver callbacks to the session's SnapshotListener and to a local broadcast.
     */
    final class SnapshotRelay implements SnapshotSaver.SaveListener {
        @Override
        public void onSnapshotSaved(TimedSnapshot snapshot) {
            synchronized (nameLock) {
                snapshotListener.onSnapshot(snapshot);
            }
            // an open gallery or snapshot viewer reloads
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent(GalleryActivity.ACTION_SNAPSHOTS_CHANGED));
        }

        @Override
        public void onSnapshotFailed(TimedSnapshot snapshot, Exception cause) {
            synchronized (nameLock) {
            }
        }

        @Override
        public void onAllSaved() {
            synchronized (nameLock) {
            }
        }
    }

    public final void close() {
        synchronized (stateLock) {
            // A second call does nothing.
            if (closed) return;

            // Looper.quit() discards messages still queued, so a SessionLoader that has not
            // started yet does not run.
            workerHandler.getLooper().quit();

            MessageQueue queue = messageQueue;
            // The queue's lock is nested inside stateLock.
            synchronized (queue.lock) {
                // Checking closed first makes sure only one NullMessage is ever added.
                if (!queue.closed) {
                    queue.closed = true;
                    // Wakes up readers waiting on the queue
                    queue.messages.add(NullMessage.INSTANCE);
                    queue.lock.notifyAll();
                }
            }

            if (boardConnection != null) {
                boardConnection.disconnect();
                boardConnection = null;
            }

            if (guestSession != null) {
                guestSession.close(true);
                guestSession = null;
            }

            // Set last. Other threads can only read it under stateLock, so they never see a
            // half-closed session as open.
            closed = true;
        }
    }

    /**
     * Host-only. It updates the in-memory name, any shared session, and then the store, all under
     * nameLock and stateLock.
     */
    public final void rename(String newName) {
        Logger.d(LOG_TAG, "updateName( %s )", newName);
        synchronized (nameLock) {
            synchronized (stateLock) {
                if (closed) return;

                Asserts.check("updateName() should be host, but is guest.", !isGuest);

                this.name = newName;

                if (guestSession != null) {
                    // When a shared session connection exists, the new name is pushed to it before
                    // it is persisted.
                    guestSession.session.updateSessionName(newName);
                }

                try {
                    snapshotStore.setName(newName);
                } catch (IOException e) {
                    // A failed write leaves the in-memory and shared names changed.
                    Logger.error(LOG_TAG, "updateName() - failed to persist session name", e);
                }
            }
        }
    }

    /**
     * Connect to the given board for this session, and set the continuity id.
     *
     * @param boardUrl     Board address to try and connect with
     * @param continueId   The last board session id
     */
    public void connectBoard(String boardUrl, String continueId, BoardConnection.BoardEventListener boardListener) {
        // Each call builds a new BoardConnection, nameSink and listener chain under stateLock.
        Logger.d(LOG_TAG, "connectBoard( url: %s, continue: %s )", boardUrl, continueId);
        synchronized (stateLock) {
            if (closed) return;

            // Only one board connection can exist at a time. close() or disconnectGuestBoard()
            // must clear it first.
            Asserts.assertNull(null, boardConnection);

            BoardConnection.BoardConnectionConfig config = new BoardConnection.BoardConnectionConfig();
            config.isGuest = isGuest;
            config.boardUrl = boardUrl;
            config.messageQueue = messageQueue;
            config.snapshotSaver = snapshotManager;
            // For example, a host with a null or empty continueId gets false, while a guest always
            // gets true.
            config.isContinuing = !TextUtils.isEmpty(continueId) || isGuest;

            // The board id comes from the pairing address of the URL. Together with sessionId, it
            // keys the new nameSink.
            final String boardId = new PairingAddress(boardUrl).toIdentifierString();
            nameSink = new NameSink(sessionId, boardId);

            BoardListener usageListener = new BoardListener(boardListener);
            // The client is not kept. It gets usageListener as its BoardClientListener.
            new BoardClient(sessionId, boardId, usageListener);

            // Proxy order is BoardConnectionListener, then usageListener, then the caller's
            // listener. Because usageListener comes before the caller, its StopException can keep
            // a power-off event from reaching the caller.
            this.boardListenerProxy = createMulticast(BoardConnection.BoardEventListener.class, new BoardConnectionListener(nameSink), usageListener, boardListener);

            boardConnection = new BoardConnection(config, clock, boardListenerProxy);
        }
    }

    /**
     * Thrown by BoardListener.onPoweredOffOrOutOfRange on both of its non-returning paths.
     */
    static final class StopException extends RuntimeException {}

    /**
     * Keeps the nameSink captured at construction, so a later connectBoard() call does not change
     * which sink it updates.
     */
    final class BoardConnectionListener extends BoardEventAdapter {
        private NameSink nameSink;

        public BoardConnectionListener(NameSink sink) {
            nameSink = sink;
        }

        @Override
        public void onDisconnectedAtBoard() {
            Logger.d(LOG_TAG, "disconnectedAtBoard()");
        }

        @Override
        public void onBoardConnected(DeviceInformation board) {
            Logger.d(LOG_TAG, "connected()");
            synchronized (stateLock) {
                SessionManager linkManager = preferences;
                long timestamp = clock.nextTimestamp();
                SharedPreferences.Editor boardEditor = linkManager.prefs.edit();
                boardEditor.putLong("board.timestamp", timestamp);
                boardEditor.putString("board.id", board.getAddressString());
                boardEditor.putBoolean("board.analog", board.getAnalog());
                boardEditor.putInt("board.width", board.getPhysicalWidth());
                boardEditor.putInt("board.height", board.getPhysicalHeight());
                boardEditor.putString("board.serial", board.getSerialNumber());
                boardEditor.putLong("board.firmware", board.getFirmwareVersion());
                boardEditor.putLong("board.model", board.getModelNumber());
                // commit() writes synchronously while stateLock is held.
                boardEditor.commit();
                nameSink.setBoardConnected(true);
                AnalyticsEventLogger.trackEventWithData(App.getInstance(), R.string.action_connected_to_board_event,
                        new Pair<Integer, Object>(R.string.action_connected_to_board_event_board_id, board.getAddressString()),
                        new Pair<Integer, Object>(R.string.action_connected_to_board_event_board_version, PackedVersion.formatVersion(board.getFirmwareVersion())));

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                Calendar calendar = Calendar.getInstance();
                long currentTimestamp = calendar.getTimeInMillis();
                //save current time to shared preferences
                editor.putLong(App.getInstance().getString(R.string.preference_connected_timestamp), currentTimestamp).commit();
                ReviewPrompt.onBoardConnected(App.getInstance());

                // The continueId field is set only for hosts, so only a host's resumed session is
                // tracked here.
                if (continueId != null) {
                    AnalyticsEventLogger.trackEvent(App.getInstance(), R.string.action_continue_resumed);
                }
            }
        }

        @Override
        public void onConnectionHealthChanged(boolean healthy) {
            Logger.d(LOG_TAG, "connectionHealthChanged()");
            synchronized (stateLock) {
                if (closed) return;

                // Pass the board health on to an owned shared session
                if (guestSession != null) {
                    SharedSessionConnection connection = guestSession;
                    if (connection.isOwner) {
                        // The connection's own lock is nested inside stateLock.
                        synchronized (connection.stateLock) {
                            if (!connection.closed && connection.hostConnected != healthy) {
                                connection.hostConnected = healthy;
                                if (connection.reconnectPending && healthy) {
                                    connection.resume();
                                }
                            }
                        }
                    }
                }

                // The sink is updated even when no shared session exists.
                nameSink.setBoardConnected(healthy);
            }
        }

        @Override
        public void onConnectionLost() {
            Logger.d(LOG_TAG, "connectionHealthChanged()");
            synchronized (stateLock) {
                // Marks the board disconnected and clears the sink.
                nameSink.setBoardConnected(false);
                nameSink.clear();
            }
        }

    }

    /**
     * Decides from board usage reports whether a power-off event should reach the caller's
     * listener.
     */
    final class BoardListener extends BoardEventAdapter implements BoardClient.BoardClientListener {
        private BoardConnection.BoardEventListener listener;
        /**
         * Null means no usage report has arrived yet. Otherwise it holds inProgress && canPaint
         * from the latest report.
         */
        public Boolean usable;
        /**
         * Set when a power-off event arrives before any usage report, so that the next report can
         * settle it.
         */
        public boolean offlinePending;
        /**
         * Set only by onBoardConnected. Once set, power-off events pass through unchanged.
         */
        private boolean connected;

        public BoardListener(BoardConnection.BoardEventListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBoardConnected(DeviceInformation info) {
            connected = true;
        }

        @Override
        public void onBoardUsage(boolean inProgress, boolean canPaint) {
            Logger.d(LOG_TAG, "receivedBoardUsage: %s", inProgress && canPaint);

            synchronized (stateLock) {
                usable = inProgress && canPaint;
                if (offlinePending) {
                    if (usable) {
                        listener.onBoardInUse();
                    } else {
                        listener.onPoweredOffOrOutOfRange();
                    }
                }
            }

        }

        @Override
        public void onPoweredOffOrOutOfRange() {
            Logger.d(LOG_TAG, "poweredOffOrOutOfRange()");

            // StopException ends delivery to the remaining multicast listeners
            synchronized (stateLock) {
                // The reference comparison works because autoboxing a boolean yields the cached
                // Boolean.TRUE or Boolean.FALSE.
                if (connected || usable == Boolean.FALSE) {
                    return;
                }
                if (usable == null) {
                    offlinePending = true;
                    throw new StopException();
                }
            }
            // Called after stateLock is released.
            listener.onBoardInUse();
            throw new StopException();
        }
    }

    /**
     * The proxy implements only the given interface. Every call goes to a MulticastHandler built
     * from the listeners in the order they are passed.
     */
    public static <T> T createMulticast(Class<T> type, T... related) {
        InvocationHandler handler = new MulticastHandler(related);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }

    /**
     *  Disconnects guest from an active board connection.
     */
    public final void disconnectGuestBoard() {
        // Guest-only. It requires an existing board connection and nulls it afterwards, so
        // connectBoard() can be called again and close() skips the disconnect.
        Logger.d(LOG_TAG, "disconnectGuestBoard()");
        synchronized (stateLock) {
            if (closed) return;

            Asserts.assertNotNull(null, boardConnection);
            Asserts.check("Disconnect guest board should be a guest but is host.", isGuest);
            boardConnection.disconnect();
            boardConnection = null;
        }
    }

    /**
     * Counts only the saved snapshots; snapshots still saving and the pending source are not
     * counted.
     */
    public final int getSnapshotCount() {
        Logger.d(LOG_TAG, "getSnapshotCount()");
        synchronized (stateLock) {
            if (closed) return 0;
            return snapshotManager.snapshotState(false).savedSnapshots.size();
        }
    }

    /**
     * Returns the persisted name from the store, not the name field.
     */
    public final String getName() {
        Logger.d(LOG_TAG, "getName()");
        synchronized (stateLock) {
            return closed ? null : snapshotStore.name;
        }
    }

    /**
     * Retrieves the pending message source if there is one, otherwise a
     * message source for the latest persisted snapshot.
     *
     * @return a source for the pending strokes or the latest persisted snapshot
     */
    public final MessageSource getLatestSnapshot() {
        // When there is no pending source, at least one saved snapshot must exist, because an
        // empty list makes get(-1) throw.
        synchronized (stateLock) {
            if (closed) return null;

            SnapshotSaver.SavedSnapshots state = snapshotManager.snapshotState(true);

            if (state.pendingSource != null) return state.pendingSource;

            TimedSnapshot snapshot = state.savedSnapshots.get(state.savedSnapshots.size()-1);

            return snapshotStore.getSnapshot(snapshot).openMessages();
        }
    }

    /**
     * Retrieves a list of all persisted snapshot message sources, the snapshots
     * still being saved, and the pending stroke source when there is unsaved ink
     * or nothing else to return.
     *
     * @return a list of message sources, or null if the session is closed
     */
    public final List<MessageSource> getSnapshots() {
        // Order is saved snapshots, then snapshots still saving (each wrapped around its Future),
        // then the pending source. For example, 2 saved, 1 saving and no unsaved ink give 3
        // sources; with nothing saved or saving, the list holds only the pending source.
        synchronized (stateLock) {
            if (closed) return null;

            ArrayList<MessageSource> sources = new ArrayList<MessageSource>();

            SnapshotSaver.SavedSnapshots state = snapshotManager.snapshotState(true);

            if (!state.savedSnapshots.isEmpty()) {
                for (TimedSnapshot snapshot : state.savedSnapshots) {
                    sources.add(snapshotStore.getSnapshot(snapshot).openMessages());
                }
            }
            if (!state.savingSnapshots.isEmpty()) {
                for (Future<MessageSource> future : state.savingSnapshots.values()) {
                     sources.add(new DeferredMessageSource(future));
                }
            }
            if (state.hasUnsavedInk || sources.isEmpty()) {
                sources.add(state.pendingSource);
            }

            return sources;
        }
    }

    public final void sendDevicePowerReset() {
        Logger.d(LOG_TAG, "sendDevicePowerReset()");
        // Takes stateLock, then the connection's lock, and requires an existing board connection.
        synchronized (stateLock) {
            if (closed) return;

            Asserts.assertNotNull(null, this.boardConnection);
            BoardConnection connection = this.boardConnection;
            Logger.d(BoardConnection.LOG_TAG, "sendDevicePowerReset()");
            synchronized (connection.lock) {
                if (connection.closed) {
                    Logger.d(BoardConnection.LOG_TAG, "sendDevicePowerReset() - already closed");
                } else {
                    DeviceReset reset = new DeviceReset(1);
                    reset.ensureWritable();
                    // Set bit 7 of the first payload byte
                    reset.data[reset.getPayloadOffset() + 0] = (byte) (ByteUtils.setBit(reset.data[reset.getPayloadOffset() + 0] & 0xff, true, 7) & 0xff);
                    // The message is sent only when a channel exists, with the channel's next
                    // sequence number.
                    if (connection.channel != null) {
                        connection.channel.send(reset, connection.channel.nextSequence());
                    }
                }
            }
        }
    }

    /**
     * Returns the persistent storage path for this session's model.
     *
     * @return full path where the persistent session data store exists.
     */
    public final String getPath() {
        // Returns the store directory's path, or null after close.
        Logger.d(LOG_TAG, "getPath()");
        synchronized (stateLock) {
            return closed ? null : snapshotStore.dir.getPath();
        }
    }

    /**
     * Returns null after close, even though the queue object still exists.
     */
    public final MessageQueue getMessageQueue() {
        synchronized (stateLock) {
            return closed ? null : messageQueue;
        }
    }

    /**
     * Holds no members. Each factory passes a new instance, and the constructor stores it.
     */
    public static final class Dependencies {}
}
