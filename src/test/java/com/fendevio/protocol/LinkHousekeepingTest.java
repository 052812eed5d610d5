package com.fendevio.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import board.SimulatedBoard;
import unnamed.Message2;
import unnamed.MessageQueue2;
import unnamed.MessageType;
import unnamed.NetworkLayer;
import unnamed.Packet;
import unnamed.PairingAddress;

/**
 * The secured board link and the protocol's housekeeping against the simulated board: security exchange, AES and
 * passkeys, protocol upgrades, device reset, and the board's setting and diagnostics requests.
 */
public class LinkHousekeepingTest {
    private static final long KAPP42 = 102449401L, KAPP_IQ = 102567706L;

    private final LinkedBlockingQueue<Message2> received = new LinkedBlockingQueue<>(); // by the app's session
    private final LinkedBlockingQueue<Packet> packets = new LinkedBlockingQueue<>(); // from the board, as on the wire
    /**
     * Counted down once the app's connection drops.
     */
    private final CountDownLatch closed = new CountDownLatch(1);
    private final App app = new App();
    private WiFiNetworkLayer network;
    private SimulatedBoard board;

    /** The app's side of the session, set up as BoardConnection sets it up. */
    private final class App extends SessionLayer.SessionListenerAdapter {
        /**
         * Volatile so the test thread sees values set or read by the network callbacks.
         */
        volatile SessionLayer session;
        /**
         * Null until a test sets it, and returned to the session as it is.
         */
        volatile Boolean consent;

        @Override
        public void onMessageReceived(Message2 message) {
            received.add(message);
        }

        @Override
        public void onDeviceInformation(SessionLayer session, DeviceInformation information) {
            // The upgrade starts as soon as the board's information arrives.
            session.startUpgrade();
        }

        @Override
        public void onUpgradeList(SessionLayer session, ArrayList<Integer> upgradeIds) {
            // Offered to every board; the tests check which boards take them.
            upgradeIds.add(2);
            upgradeIds.add(3);
        }

        @Override
        public Boolean onDeviceReset(DeviceReset request) {
            return consent;
        }
    }

    /** Connects to the board as the app does for an "IPv4:port" address and waits for its identity. */
    private SessionLayer connect(SimulatedBoard board) throws Exception {
        this.board = board;
        network = new WiFiNetworkLayer("name=app");
        network.addListener(new NetworkLayer.ListenerAdapter() {
            @Override
            public void onStopped(SessionLayer session) { // a session was made for the connection
                session.presentation = new MessageQueue2();
                session.addListener(app, false);
                app.session = session;
            }

            @Override
            public void onStarted(NetworkLayer device, SessionLayer session) { // the connection was dropped
                closed.countDown();
            }

            @Override
            public void onPacket(Packet packet) {
                // A copy is stored, so the queue keeps the bytes as delivered.
                packets.add(packet.copy());
            }
        }, false);
        assertTrue(network.isAcceptable(new PairingAddress("127.0.0.1:" + board.getPort())));
        // The message alone does not show that deviceInfo is set, so both are awaited.
        await(received, MessageType.DEVICE_INFORMATION, 2);
        awaitTrue(() -> app.session.deviceInfo != null);
        return app.session;
    }

    /**
     * Either field may be null when connect failed early.
     */
    @After
    public void disconnect() {
        if (network != null) {
            network.applyEnabled(false);
        }
        if (board != null) {
            board.close();
        }
    }

    @Test
    public void aSecuredBoardsStrokesCrossTheLinkEncrypted() throws Exception {
        SessionLayer session = connect(new SimulatedBoard(0, "SIM0000001", KAPP42, "Secure board").secure(null));

        Message2[] strokes = { new StrokeBegin().setObjectKind(2).setNibSize(3).setTime(123456789L).setX(31337).setY(4242).setContactNumber(7),
                new LinePath().setDelta(-99, 77).setContactNumber(7), new StrokeEnd().setContactNumber(7) };
        board.send(strokes);
        for (Message2 stroke : strokes) {
            // Each stroke must arrive byte-identical once decrypted, with delivery 0.
            assertArrayEquals(bytes(stroke), bytes(await(received, MessageType.fromId(stroke.getType()), 0)));
        }
        // Checked once all three strokes have been received.
        byte[] plain = bytes(strokes[0]);
        for (Packet packet : packets) {
            assertFalse("a stroke crossed the link in the clear", indexOf(packet.data, plain) >= 0);
        }
        // a kapp42's firmware takes no protocol upgrades
        assertEquals(100, session.getTransportLayer().settings.bytesPerPacket);
    }

    @Test
    public void aBoardAskingForAPasskeyRefusesTheAppsThreeAttemptsAndTheLinkEnds() throws Exception { // the app has none
        connect(new SimulatedBoard(0, "SIM0000002", KAPP42, "Secure board").secure("2468"));
        // The app's messages are drained here; the count below comes from the board after both
        // ends closed.
        await(received, MessageType.PASSKEY_ENTRY, 3);
        await(received, MessageType.PASSKEY_ENTRY, 3);
        assertTrue(board.closed.await(10, TimeUnit.SECONDS));
        assertTrue(closed.await(10, TimeUnit.SECONDS));
        int attempts = 0;
        for (Message2 message : board.received) {
            attempts += message.isType(MessageType.PASSKEY_ENTRY) ? 1 : 0;
        }
        assertEquals(3, attempts);
    }

    @Test
    public void aKappIqsUpgradesRaiseThePacketLengthAndRateOnItsSecuredLink() throws Exception {
        SessionLayer session = connect(new SimulatedBoard(0, "SIM0000003", KAPP_IQ, "IQ board").firmware(0x02020000).secure(null));
        TransportLayer transport = session.getTransportLayer();
        // The rate before the upgrades; the poll below waits until both settings change.
        assertEquals(2500, transport.settings.packetsPerSecond);
        awaitTrue(() -> transport.settings.bytesPerPacket == 260 && transport.settings.packetsPerSecond == 100);
        for (int part = 1; part <= 3; part++) { // the exchange follows the upgrades: AES-256 both ways
            await(received, MessageType.SECURITY_EXCHANGE, 2);
        }

        Message2 stroke = new StrokeBegin().setX(1000).setY(2000).setContactNumber(1);
        board.send(stroke);
        assertArrayEquals(bytes(stroke), bytes(await(received, MessageType.STROKE_BEGIN, 0)));
        // A packet of exactly 260 bytes shows that the raised length is in use.
        awaitTrue(() -> packets.stream().anyMatch(p -> p.data.length == 260));
    }

    @Test
    public void aResetRequestFromTheBoardIsRefusedOrAcceptedAndTheAppSyncsAgain() throws Exception {
        connect(new SimulatedBoard(0, "SIM0000006", KAPP42, "Reset board"));
        // A refusal reaches the board as a reply of delivery 3; acceptance arrives as delivery 2
        // followed by a new sync.
        app.consent = Boolean.FALSE;
        board.send(resetStrokes());
        await(board.received, MessageType.DEVICE_RESET, 3);

        app.consent = Boolean.TRUE;
        board.send(resetStrokes());
        await(board.received, MessageType.DEVICE_RESET, 2);
        await(board.received, MessageType.SYNC_BEGIN, 1);
    }

    @Test
    public void theBoardsSettingAndDiagnosticsRequestsAreRefused() throws Exception {
        connect(new SimulatedBoard(0, "SIM0000009", KAPP42, "Settings board"));
        DeviceSetting query = new DeviceSetting(1, 26, 0);
        query.asAppConfigSetting().setIdentifier("brightness");
        board.send(query, new DeviceSetting(1, 3, 0), new DiagnosticMetadata(1)); // an app setting, the serial number
        // Each of the three requests must get a reply of delivery 3.
        await(board.received, MessageType.DEVICE_SETTING, 3);
        await(board.received, MessageType.DEVICE_SETTING, 3);
        await(board.received, MessageType.DIAGNOSTIC_METADATA, 3);
    }

    private static DeviceReset resetStrokes() {
        DeviceReset reset = new DeviceReset(1);
        reset.data[reset.getPayloadOffset()] = 0x40;
        return reset;
    }

    /** The next message of the type and delivery to arrive, skipping others. */
    private static Message2 await(LinkedBlockingQueue<Message2> queue, MessageType type, int delivery) throws InterruptedException {
        // One 10-second deadline covers the whole wait, not each message.
        long deadline = System.currentTimeMillis() + 10000;
        // Non-matching messages are removed and lost, so awaits on one queue must follow arrival
        // order; a non-positive timeout makes poll return at once.
        for (Message2 message; (message = queue.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (message.isType(type) && message.getDelivery() == delivery) {
                return message;
            }
        }
        throw new AssertionError("no " + type + " with delivery " + delivery);
    }

    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails after 10 seconds.
        for (long deadline = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
        }
    }

    private static byte[] bytes(Message2 message) {
        assertNotNull(message);
        // Only the message's own span of its buffer is compared.
        return Arrays.copyOfRange(message.data, message.offset, message.offset + message.length);
    }

    private static int indexOf(byte[] data, byte[] part) {
        // An empty part matches at 0, and a part longer than data gives -1.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }
}
