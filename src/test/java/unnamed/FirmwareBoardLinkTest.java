package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fendevio.protocol.NewFirmwareMetadata;
import com.norletor.kapp.App;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import board.FirmwareReceiver;
import board.SimulatedBoard;

/** A downloaded firmware file sent to a connected board over the board link, and an analog board's restart request. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareBoardLinkTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final SessionPresenter presenter = SessionPresenter.getInstance();
    private SimulatedBoard board;

    @After
    public void endTheSession() {
        presenter.disconnect(true);
        if (board != null) {
            board.close();
        }
    }

    @Test
    public void theWholeFileReachesTheBoardWhichFindsItsMd5RightAndTheUpdateIsThenComplete() throws Exception {
        byte[] image = new byte[20000];
        new Random(7).nextBytes(image);
        File file = folder.newFile("kapp-iq-update-2.4.1.zip");
        Files.write(file.toPath(), image);
        board = new SimulatedBoard(0, "SIM0000120", 102567706L, "Update board");
        FirmwareReceiver installer = new FirmwareReceiver(board);
        connect(board);

        presenter.startFirmwareUpdate2(false, file.getPath());
        assertTrue(installer.done.await(30, TimeUnit.SECONDS));
        assertEquals(0x02040001, installer.metadata.getVersion());
        assertEquals(Boolean.TRUE, installer.md5Matches);
        assertArrayEquals(image, installer.image.toByteArray());
        await(() -> App.getInstance().updateState.isComplete()); // the board's metadata back ends the update
    }

    @Test
    public void anAnalogBoardThatHasNewFirmwareMakesTheUpdateWaitForItsRestart() throws Exception {
        board = new SimulatedBoard(0, "SIM0000121", 102449401L, "Analog board");
        board.info.setAnalog(true);
        connect(board);
        assertFalse(App.getInstance().firmwareUpdater.isUpdateAvailable());

        board.send(new NewFirmwareMetadata().setVersion(0x01020003).setLength(1000));
        await(() -> App.getInstance().firmwareUpdater.isUpdateAvailable());
        assertTrue(presenter.buildPresentationInfo().boardInfo.getAnalog());
    }

    private void connect(SimulatedBoard board) throws InterruptedException {
        presenter.newHostSession("https://kappboard.com/board/" + IdentifierParser.format(1L << 48 | 0x7f000001L << 16 | board.getPort(), 53));
        await(() -> presenter.buildPresentationInfo().boardInfo != null && !presenter.buildPresentationInfo().boardConnecting);
    }

    /** Runs the main looper, where the presenter takes the board's events, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
        }
    }
}
