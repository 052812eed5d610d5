package board;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.DeviceReset;
import com.fendevio.protocol.DeviceStatus;
import com.fendevio.protocol.ProtocolUpgrade;
import com.fendevio.protocol.SecurityExchange;
import com.fendevio.protocol.SecurityExchangeData;
import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.SyncBegin;
import com.fendevio.protocol.TransportLayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.util.ReflectionHelpers;

import unnamed.ByteUtils;
import unnamed.DeviceModel;
import unnamed.Message2;
import unnamed.MessageQueue2;
import unnamed.MessageType;
import unnamed.NetworkLayer;
import unnamed.NtpPacket;
import unnamed.Packet;
import unnamed.PairingAddress;
import unnamed.Utf8Codec;

/**
 * Stands in for a writing board reached over Wi-Fi (direct TCP, "127.0.0.1:port"): it takes one connection on a
 * loopback port and speaks the board protocol with the project's own layers, TransportLayer on the listening side and
 * SessionLayer's request handlers.
 */
public final class SimulatedBoard extends NetworkLayer {
    /** The board's identity, the answer to DEVICE_INFORMATION requests. */
    public final DeviceInformation info = new DeviceInformation(2);
    /** The board's content, handed over when the app asks for a sync (SYNC_BEGIN request). */
    public final MessageQueue2 content = new MessageQueue2();
    /** Every message the app sent: requests, keep-alives, ink. */
    public final LinkedBlockingQueue<Message2> received = new LinkedBlockingQueue<>();
    /** Counted down once the link to the app has ended. */
    public final CountDownLatch closed = new CountDownLatch(1);
    /** Handed to the board's session when the app connects: its clock, synchronised with the app's once the link is
     * secured (null: none). */
    public volatile NtpPacket.NtpClockState clock;
    /** More listeners for the board's session (its firmware installer...), added when the app connects. */
    public final List<SessionLayer.SessionListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String passkey;
    private volatile int packetLength = getOptions().bytesPerPacket;
    private final ServerSocket server;
    private final AtomicBoolean ended = new AtomicBoolean();
    private volatile Socket socket;
    private volatile TransportLayer transport;
    private volatile SessionLayer session;

    public SimulatedBoard(int port, String serial, long model, String name) throws IOException {
        int at = info.getPayloadOffset();
        Utf8Codec.encode(serial, info.data, at, 16);
        ByteUtils.writeLong(model, info.data, at + 16, 4);
        ByteUtils.writeInt(16777596, info.data, at + 20, 4);
        info.data[at + 28] &= 0x0f; // no security exchange, encryption or passkeys
        info.setFriendlyName(name).setPhysicalWidth(9300).setPhysicalHeight(5200);
        content.addSyncBegin(new SyncBegin(2));
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "SimulatedBoard:" + getPort());
        thread.setDaemon(true);
        thread.start();
    }

    /** Makes the board ask for the security exchange and encryption, and for the given connection passkey (null: none). */
    public SimulatedBoard secure(String passkey) {
        info.data[info.getPayloadOffset() + 28] |= passkey != null ? 0xe0 : 0xc0;
        this.passkey = passkey;
        return this;
    }

    /** Reports the given firmware version (a kappIQ's from 2.2 negotiates protocol upgrades). */
    public SimulatedBoard firmware(int version) {
        ByteUtils.writeInt(version, info.data, info.getPayloadOffset() + 20, 4);
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Sends notifications to the app: strokes, a DEVICE_STATUS. On an encrypted link they wait for the board's own
     * exchange to be done: the app decrypts what comes once it has sent its hash of the board's key data. */
    public void send(Message2... messages) {
        while (info.getRequireEncryption() && !(boolean) ReflectionHelpers.getField(session, "exchangeVerified")) {
            LockSupport.parkNanos(10_000_000L);
        }
        for (Message2 message : messages) {
            session.sendMessage(message, transport);
        }
    }

    /** Sends a DEVICE_STATUS notification with the given general, storage and network status codes. */
    public void sendStatus(int general, int storage, int network) {
        DeviceStatus status = new DeviceStatus().setTimestamp(System.currentTimeMillis());
        int at = status.getPayloadOffset();
        ByteUtils.writeInt(general, status.data, at + DeviceStatus.OFFSET_GENERAL_STATUS, 2);
        ByteUtils.writeInt(storage, status.data, at + DeviceStatus.OFFSET_STORAGE_STATUS, 2);
        ByteUtils.writeInt(network, status.data, at + DeviceStatus.OFFSET_NETWORK_STATUS, 2);
        send(status);
    }

    /** Ends the session as a board does: a FIN on the link, which the app answers with its own. */
    public void endSession() {
        transport.initiateShutdown("the board ended the session");
    }

    private void serve() {
        try (Socket accepted = server.accept()) {
            socket = accepted;
            transport = new TransportLayer.TransportLayerFactory().create(this);
            session = new SessionLayer() {
                // Each end turns its decryption on once it has sent its hash of the other's key data, and its encryption
                // once the other's hash of its own came back: two exchanges at once would each send a hash in the clear
                // into the other's decryption. The board's own exchange waits for the app's to be done.
                @Override
                public void receiveRemoteMessage(Message2 message, TransportLayer transport, Packet packet) {
                    super.receiveRemoteMessage(message, transport, packet);
                    if (message.isType(MessageType.SECURITY_EXCHANGE) && ((SecurityExchange) message).hasHash()) {
                        ReflectionHelpers.setField(this, "securityExchangeStarted", false);
                        ReflectionHelpers.callInstanceMethod(SessionLayer.class, this, "startSecurityExchange",
                                ReflectionHelpers.ClassParameter.from(SecurityExchangeData.class, transport.newSecurityExchangeData()));
                    }
                }
            };
            session.setTransportLayer(transport);
            session.presentation = content;
            // what a board's firmware gives its side of the session, and SessionLayer keeps private
            ReflectionHelpers.setField(session, "securityExchangeStarted", true); // until the app's exchange is done
            ReflectionHelpers.setField(session, "localPasskey", passkey);
            ReflectionHelpers.setField(session, "clockSync", clock);
            session.addListener(new SessionLayer.SessionListenerAdapter() {
                @Override
                public void onMessageReceived(Message2 message) {
                    received.add(message);
                }

                @Override
                public Boolean onDeviceReset(DeviceReset request) { // the app pushes its page (a continued session): taken
                    return Boolean.TRUE;
                }

                @Override
                public void onOutgoing(Message2 message) { // agreeing to a packet length: the app's packets take it on
                    if (message instanceof ProtocolUpgrade && message.getDelivery() == 2 && ((ProtocolUpgrade) message).getHeader() == 0x8002) {
                        packetLength = ((ProtocolUpgrade) message).getPacketLength().getLength();
                    }
                }
            }, false);
            for (SessionLayer.SessionListener listener : listeners) {
                session.addListener(listener, false);
            }
            transport.listen(this);
            startScheduler();
            InputStream in = accepted.getInputStream();
            Packet packet = new Packet(packetLength);
            for (int got = 0, n; (n = in.read(packet.data, got, packet.data.length - got)) >= 0; ) {
                got += n;
                if (packet.data.length != packetLength) { // the packet length changed while this one was read
                    Packet resized = new Packet(packetLength);
                    System.arraycopy(packet.data, 0, resized.data, 0, got);
                    packet = resized;
                }
                if (got == packet.data.length) {
                    if (packet.verifyChecksum()) {
                        transport.handleIncomingPacket(this, packet);
                    }
                    packet = new Packet(packetLength);
                    got = 0;
                }
            }
        } catch (IOException e) {
            // the app closed the link, or close() did
        } finally {
            close();
        }
    }

    /** Ends the link and stops listening. */
    public void close() {
        if (!ended.compareAndSet(false, true)) {
            return;
        }
        stopScheduler();
        try {
            server.close();
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        if (transport != null) {
            transport.abort();
        }
        closed.countDown();
    }

    @Override
    public void transmit(TransportLayer transport, String reason) {
        close();
    }

    @Override
    public void start() {
        transport.executeTimerTasks(this, nowMillis());
    }

    /** The link the board can take, offered in protocol upgrades: packets of up to 260 bytes, 100 a second. */
    @Override
    public Options snapshotOptions() {
        return super.snapshotOptions().setBytesPerPacket(260).setPacketsPerSecond(100);
    }

    @Override
    public DeviceInformation getDeviceInfo() {
        return info;
    }

    @Override
    public void sendPacket(Packet packet, TransportLayer transport) {
        packet.updateChecksum();
        try {
            socket.getOutputStream().write(packet.data);
        } catch (IOException e) {
            close();
        }
    }

    @Override
    public boolean isAcceptable(PairingAddress address) {
        return false; // a board doesn't dial out
    }

    @Override
    public boolean applyEnabled(boolean enabled) {
        close();
        return true;
    }

    @Override
    public PairingAddress currentState() {
        return null;
    }

    /** Starts a board for a manual run: {@code SimulatedBoard [port]} (0 or none: any free port). */
    public static void main(String[] args) throws Exception {
        SimulatedBoard board = new SimulatedBoard(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                "SIM0000001", DeviceModel.MODELS[0].firmwareCode, "Simulated board");
        System.out.println("Simulated board listening on 127.0.0.1:" + board.getPort());
        board.closed.await();
    }
}
