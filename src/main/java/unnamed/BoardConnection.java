package unnamed;

import android.bluetooth.BluetoothAdapter;

import com.fendevio.protocol.ClockConfiguration;
import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.DeviceReset;
import com.fendevio.protocol.DeviceStatus;
import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.TransportLayer;
import com.fendevio.protocol.WiFiNetworkLayer;
import com.fendevio.protocol.android.BluetoothNetworkLayer;
import com.norletor.kapp.App;
import com.norletor.kapp.boardinterface.ClientPresentationLayer;

import java.util.ArrayList;

/**
 * The link to one board: the network layer its address calls for, with the transport, session and
 * presentation layers on it; reports the board's events to its listener.
 */
public final class BoardConnection extends SessionLayer.SessionListenerAdapter
        implements ClientPresentationLayer.ContentListener, NetworkLayer.Listener {
    public static final String LOG_TAG = BoardConnection.class.getSimpleName();

    public final Object lock = new Object();
    public boolean closed;
    public Channel channel;
    public final FirmwareUpdater firmwareUpdater = new FirmwareUpdater();

    private final BoardConnectionConfig config;
    private final BoardEventListener listener;
    private final PairingAddress address;
    private final int origin;
    private final NetworkLayer network;
    private SessionLayer session;
    private boolean connected;

    public static final class BoardConnectionConfig {
        public boolean isGuest;
        public String boardUrl;
        public MessageQueue messageQueue;
        public SnapshotSaver snapshotSaver;
        public boolean isContinuing;
    }

    public interface BoardEventListener {
        void onBoardConnected(DeviceInformation deviceInformation);

        void onConnectionLost();

        void onBoardInUse();

        void onBoardNotSupported();

        void onFailedWithError();

        void onBoardConnectionLost();

        void onPoweredOffOrOutOfRange();

        void onBluetoothDisabled();

        void onWorkspaceRejected();

        void onConnectionHealthChanged(boolean healthy);

        void onNonPancanBoard();

        void onDisconnectedAtBoard();

        void onDeviceStatus(DeviceStatus deviceStatus);
    }

    /** Sends a message straight to the board, outside the content stream. */
    public final class Channel {
        private int sequence;

        public final boolean send(Message2 message, int sequence) {
            SessionLayer layer = session;
            return layer != null && layer.sendMessage(message, layer.getTransportLayer());
        }

        public final int nextSequence() {
            return ++sequence;
        }
    }

    public BoardConnection(BoardConnectionConfig config, MonotonicClock clock, BoardEventListener listener) {
        Logger.d(LOG_TAG, "BoardConnection( %s )", config.boardUrl);
        this.config = config;
        this.listener = listener;
        this.address = new PairingAddress(config.boardUrl);
        this.origin = config.messageQueue.sequenceCounter.incrementAndGet();
        ClientPresentationLayer presentation = new ClientPresentationLayer(clock, config.messageQueue, config.snapshotSaver,
                !config.isGuest, config.isContinuing, origin, this);
        // A Bluetooth (EUI-48) address is reached over Bluetooth, when the phone has it; a direct IPv4:port address over
        // TCP; any other is looked for through Wi-Fi discovery
        this.network = address.proto == 0 && BluetoothAdapter.getDefaultAdapter() != null
                ? new BluetoothNetworkLayer(App.getInstance(), null, new TransportLayer.TransportLayerFactory(), presentation.sessionCallbacks)
                : new WiFiNetworkLayer(null, new TransportLayer.TransportLayerFactory(), presentation.sessionCallbacks);
        this.channel = new Channel();
        network.addListener(this, false);
        connect();
    }

    private void connect() {
        if (!network.isAcceptable(address)) {
            listener.onFailedWithError();
        }
    }

    public final void reconnect() {
        Logger.d(LOG_TAG, "reconnect()");
        synchronized (lock) {
            if (closed) return;
            session = null;
            connected = false;
        }
        connect();
    }

    /** Closes the link: the board is sent a FIN, and the network layer is released once the link is down. */
    public final void disconnect() {
        Logger.d(LOG_TAG, "disconnect()");
        synchronized (lock) {
            if (closed) return;
            closed = true;
        }
        network.applyEnabled(true);
    }

    // NetworkLayer.Listener: a session was created for a new connection
    @Override
    public final void onStopped(SessionLayer session) {
        synchronized (lock) {
            if (closed) return;
            this.session = session;
            firmwareUpdater.sessionLayer = session;
        }
        session.addListener(this, false);
        session.addListener(firmwareUpdater, false);
    }

    // NetworkLayer.Listener: a connection was closed
    @Override
    public final void onStarted(NetworkLayer device, SessionLayer session) {
        boolean lost;
        synchronized (lock) {
            if (closed) {
                HandlerProvider.getHandler().post(new ReleaseTask());
                return;
            }
            if (session == null || session != this.session) return;
            this.session = null;
            firmwareUpdater.sessionLayer = null;
            lost = connected;
            connected = false;
        }
        Logger.d(LOG_TAG, "link closed, was connected: %s", lost);
        TransportLayer transport = session.getTransportLayer();
        if (transport != null && transport.closeReason == 2) { // the board sent a FIN: it ended the session
            listener.onDisconnectedAtBoard();
        } else if (lost) {
            listener.onConnectionHealthChanged(false);
            listener.onConnectionLost();
            listener.onBoardConnectionLost();
        } else {
            listener.onPoweredOffOrOutOfRange();
        }
    }

    // NetworkLayer.Listener: the board could not be reached
    @Override
    public final void onError(NetworkLayer device, int flags) {
        Logger.d(LOG_TAG, "network error: %d", flags);
        synchronized (lock) {
            if (closed) return;
        }
        if (flags == 2) listener.onBoardNotSupported();
        else if (flags == 3) listener.onBluetoothDisabled();
        else listener.onPoweredOffOrOutOfRange();
    }

    @Override
    public final void onPacket(Packet packet) {
    }

    @Override
    public final void onDeviceStatus(DeviceStatus status) {
        listener.onDeviceStatus(status);
    }

    // SessionListener: the board is known; upgrade the link if its firmware can
    @Override
    public final void onDeviceInformation(SessionLayer session, DeviceInformation information) {
        session.startUpgrade();
    }

    @Override
    public final void onUpgradeList(SessionLayer session, ArrayList<Integer> upgradeIds) {
        upgradeIds.add(2); // packet length
        upgradeIds.add(3); // packet rate
    }

    // SessionListener: the app keeps the board's clock, answering its clock requests as a server of the default stratum
    @Override
    public final Message2 onClockConfiguration(ClockConfiguration request) {
        return new ClockConfiguration(2).setClock(NtpPacket.NtpClockState.addSample(request.getClock(),
                new NtpPacket.NtpClockState().maxStratum, System.currentTimeMillis()));
    }

    // SessionListener: the board asks to reset its strokes; the app agrees and syncs again
    @Override
    public final Boolean onDeviceReset(DeviceReset request) {
        return Boolean.TRUE;
    }

    @Override
    public final void onContentMessage(Message2 message) {
        config.messageQueue.addMessage(message, origin);
    }

    @Override
    public final void onDeviceInformation(DeviceInformation deviceInformation) {
        synchronized (lock) {
            if (closed) return;
            connected = true;
        }
        // the board heads the queue, where a shared session and the live board read it
        if (!config.isGuest) config.messageQueue.addMessage(deviceInformation, origin);
        listener.onBoardConnected(deviceInformation);
    }

    @Override
    public final void onSyncPushComplete() {
        Logger.d(LOG_TAG, "sync push complete");
    }

    @Override
    public final boolean acceptWorkspaceBounds(Bounds workspaceBounds) {
        return true;
    }

    final class ReleaseTask implements Runnable {
        @Override
        public final void run() {
            network.applyEnabled(true);
        }
    }
}
