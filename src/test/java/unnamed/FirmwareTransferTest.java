package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendevio.protocol.NullMessage;
import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.TransportLayer;
import com.fendevio.protocol.WiFiNetworkLayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import board.FirmwareReceiver;
import board.SimulatedBoard;

/** A firmware file sent over the board link by FirmwareTransfer, driven as FirmwareUpdater drives it, to the simulated board. */
public class FirmwareTransferTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private WiFiNetworkLayer network;
    private SimulatedBoard board;

    /** The app's side: the board's firmware messages go to the transfer, its answers go out as the link is ready. */
    private final class Updater extends SessionLayer.SessionListenerAdapter {
        volatile SessionLayer session;
        volatile FirmwareTransfer transfer;
        private Message2 pending;

        @Override
        public synchronized Message2 interceptMessage(Message2 message, SessionLayer session) {
            if (transfer == null || !message.isType(MessageType.NEW_FIRMWARE_DATA) && !message.isType(MessageType.NEW_FIRMWARE_METADATA)) {
                return null;
            }
            pending = transfer.handleMessage(message);
            return message.getDelivery() == 1 ? NullMessage.INSTANCE : null;
        }

        @Override
        public synchronized void onReadyToSend(SessionLayer session, TransportLayer transport, int packets) {
            if (pending != null) {
                session.sendMessage(pending, transport);
                pending = null;
            }
            for (int i = 0; transfer != null && i < packets; i++) {
                session.sendMessage(transfer.nextMessage(), transport);
            }
        }
    }

    private final FirmwareTransfer.TransferListener listener = new FirmwareTransfer.TransferListener() {
        public void onStart() { events.add("start"); }
        public boolean onMetadataAccepted() { return false; }
        public void onMetadataReady() { events.add("complete"); }
        public void onProgress(int amount) { }
        public boolean onComplete() { events.add("reset"); return false; }
        public boolean onFailed() { events.add("failed"); return false; }
        public void onAborted() { events.add("aborted"); }
    };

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
    public void theWholeFileCrossesTheLinkTheBoardFindsItsMd5RightAndItsMetadataBackCompletesTheUpdate() throws Exception {
        byte[] image = new byte[10000];
        new Random(12).nextBytes(image);
        File file = folder.newFile("kapp-iq-update-2.3.4.zip");
        Files.write(file.toPath(), image);
        board = new SimulatedBoard(0, "SIM0000012", 102567706L, "Update board");
        FirmwareReceiver installer = new FirmwareReceiver(board);
        Updater updater = new Updater();
        network = new WiFiNetworkLayer("name=app");
        network.addListener(new NetworkLayer.ListenerAdapter() {
            @Override
            public void onStopped(SessionLayer session) {
                session.presentation = new MessageQueue2();
                session.addListener(updater, false);
                updater.session = session;
            }
        }, false);
        assertTrue(network.isAcceptable(new PairingAddress("127.0.0.1:" + board.getPort())));
        for (long deadline = System.currentTimeMillis() + 10000; updater.session == null || updater.session.deviceInfo == null; Thread.sleep(20)) {
            assertTrue("no board", System.currentTimeMillis() < deadline);
        }

        updater.transfer = new FirmwareTransfer(true, file.getPath(), listener);
        SessionLayer session = updater.session;
        session.sendMessage(updater.transfer.nextMessage(), session.getTransportLayer());
        assertEquals("start", events.poll(10, TimeUnit.SECONDS));
        assertTrue(installer.done.await(20, TimeUnit.SECONDS));
        assertEquals(0x02030004, installer.metadata.getVersion());
        assertEquals(Boolean.TRUE, installer.md5Matches);
        assertArrayEquals(image, installer.image.toByteArray());
        assertEquals("complete", events.poll(10, TimeUnit.SECONDS));
    }

    @Test(expected = IOException.class)
    public void aFileNotNamedAsAFirmwareImageIsRefused() throws Exception {
        File file = folder.newFile("notes.txt");
        Files.write(file.toPath(), new byte[100]);
        new FirmwareTransfer(true, file.getPath(), listener);
    }
}
