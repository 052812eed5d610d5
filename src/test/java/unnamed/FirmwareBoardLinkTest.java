package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BoardLinkTest.await;

import com.norletor.kapp.App;
import com.norletor.kapp.LiveBoardActivityTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import board.FirmwareReceiver;
import board.SimulatedBoard;

/** A downloaded firmware file sent to a connected board over the board link. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareBoardLinkTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * A single shared instance that outlives the test; teardown disconnects it.
     */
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
        // A fixed seed gives the same image every run. Random bytes make any lost or reordered
        // piece show in both the MD5 and the byte comparison.
        new Random(7).nextBytes(image);
        File file = folder.newFile("kapp-iq-update-2.4.1.zip");
        Files.write(file.toPath(), image);
        board = new SimulatedBoard(0, "SIM0000120", 102567706L, "Update board");
        FirmwareReceiver installer = new FirmwareReceiver(board);
        presenter.newHostSession(LiveBoardActivityTest.boardLink(board.getPort()));
        // The update starts only once the board's info has arrived and connecting is over.
        await(() -> presenter.buildPresentationInfo().boardInfo != null && !presenter.buildPresentationInfo().boardConnecting);

        presenter.startFirmwareUpdate2(false, file.getPath());
        assertTrue(installer.done.await(30, TimeUnit.SECONDS));
        assertEquals(0x02040001, installer.metadata.getVersion());
        // Compared with Boolean.TRUE so a check that never ran (null) fails too, not just a
        // mismatch.
        assertEquals(Boolean.TRUE, installer.md5Matches);
        assertArrayEquals(image, installer.image.toByteArray());
        await(() -> App.getInstance().updateState.isComplete()); // the board's metadata back ends the update
    }
}
