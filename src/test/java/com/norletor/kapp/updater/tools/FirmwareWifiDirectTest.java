package com.norletor.kapp.updater.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norletor.kapp.App;
import com.norletor.kapp.LiveBoardActivityTest;
import com.norletor.kapp.updater.wifidirect.FirmwareUpdateSendService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import board.FirmwareReceiver;
import board.FirmwareSink;
import board.SimulatedBoard;
import board.WifiDirectRadio;
import server.FirmwareService;
import unnamed.SessionPresenter;
import unnamed.UpdateFiles;

/**
 * A downloaded update for a digital board sent over Wi-Fi Direct: the board, found by its Wi-Fi MAC, is the group owner
 * and takes the file on a loopback TCP sink (Robolectric's Wi-Fi P2P shadow and broadcasts stand in for the radio).
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareWifiDirectTest {
    /**
     * The board's Wi-Fi MAC. The test radio's P2P address differs from it only in the first octet
     * (0x02 here, 0x06 there).
     */
    private static final byte[] MAC = {0x02, 0x11, 0x22, 0x33, 0x44, 0x55};
    private final App app = App.getInstance();
    private final SessionPresenter presenter = SessionPresenter.getInstance();
    private final byte[] image = new byte[200000];
    private HttpServer server;
    private SimulatedBoard board;
    private FirmwareReceiver installer;
    private final WifiDirectRadio radio = new WifiDirectRadio(app);

    @Before
    public void connectADigitalBoardAndPublishItsUpdate() throws Exception {
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.WIFI_P2P_SERVICE, radio);
        new Random(5).nextBytes(image);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        new FirmwareService().register(server).publish(102567706L, "0", "2.4.1", "kapp-iq-update-2.4.1.zip", true, image);
        server.start();
        board = new SimulatedBoard(0, "SIM0000122", 102567706L, "Wi-Fi Direct board");
        board.info.setAnalog(false);
        // The app finds the board by this MAC, so it is written into the board's info before the
        // session connects.
        System.arraycopy(MAC, 0, board.info.data, board.info.getPayloadOffset() + 67, 6);
        installer = new FirmwareReceiver(board);
        presenter.newHostSession(LiveBoardActivityTest.boardLink(board.getPort()));
        // Downloads start only once the board info is in and the connection has finished, waiting
        // at most 20 s.
        await(() -> presenter.buildPresentationInfo().boardInfo != null && !presenter.buildPresentationInfo().boardConnecting, 20);
    }

    @After
    public void disconnect() {
        presenter.disconnect(true);
        board.close();
        server.stop(0);
    }

    @Test
    public void theBoardFoundByItsMacTakesTheFileOverWifiDirect() throws Exception {
        radio.board("06:11:22:33:44:55"); // a P2P address differs from the Wi-Fi MAC in its first octet
        // The sink listens on the port the app sends updates to. The try block closes it even when
        // an assertion fails.
        try (FirmwareSink sink = new FirmwareSink(Integer.parseInt(UpdateFiles.getUpdatePort()))) {
            download();
            Intent send = awaitStartedService(FirmwareUpdateSendService.class);
            assertEquals("127.0.0.1", send.getStringExtra("host")); // the board is the group owner
            // Robolectric only records the service start, so the test runs the service itself from
            // the recorded intent.
            Robolectric.buildIntentService(FirmwareUpdateSendService.class, send).create().startCommand(0, 1);
            assertTrue(sink.closed.await(20, TimeUnit.SECONDS));
            byte[] file = Files.readAllBytes(new File(UpdateFiles.fetchDownloadedUpdatePath()).toPath());
            // The board gets the downloaded file byte for byte, header included.
            assertArrayEquals(file, sink.received.toByteArray());
            assertArrayEquals(image, Arrays.copyOfRange(file, 40, file.length));
            await(() -> app.updateState.isComplete(), 10);
            assertEquals(null, installer.md5Matches); // nothing went over the board link
        }
    }

    @Test
    public void withNoBoardInRangeTheFileGoesOverTheBoardLinkAfterAWhile() throws Exception {
        download();
        // Up to 60 s, because the board link is used only after the Wi-Fi Direct attempt finds no
        // board in range.
        assertTrue(installer.done.await(60, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, installer.md5Matches);
        // Only the 200000 bytes after the 40-byte header are compared. Anything the installer
        // holds beyond them is not checked.
        assertArrayEquals(image, Arrays.copyOfRange(installer.image.toByteArray(), 40, 40 + image.length));
    }

    /** Starts the download as FirmwareUpdateCallback does for an update that prefers Wi-Fi Direct. */
    private void download() {
        DownloadUpdateServiceTest.download(server.getAddress().getPort(), true);
    }

    /** The app's request to start the given service, once the main looper has run. */
    private Intent awaitStartedService(Class<?> service) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> {
            // getNextStartedService consumes each request. Every queued start is drained, and only
            // the last one for the wanted service is kept.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (next.getComponent().getClassName().equals(service.getName())) started[0] = next;
            }
            return started[0] != null;
        }, 20);
        return started[0];
    }

    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // seconds * 1000L is computed in long arithmetic. The main looper is idled before each
        // check so that posted work runs, polling every 20 ms.
        for (long deadline = System.currentTimeMillis() + seconds * 1000L; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition met right at the
            // deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
        }
    }
}
