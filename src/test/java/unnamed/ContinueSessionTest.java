package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fendevio.protocol.StrokeBegin;
import com.norletor.kapp.LibraryActivity;
import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.LiveBoardActivityTest;
import com.norletor.kapp.MainActivityTest;
import com.norletor.kapp.R;
import com.norletor.kapp.qrscanner.ScanActivity;
import com.norletor.kapp.util.TimedSnapshot;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import board.SimulatedBoard;

/** Continuing a saved session from the library: the scanner shows its last snapshot, the scanned board gets that page. */
@RunWith(RobolectricTestRunner.class)
public class ContinueSessionTest {
    private final SessionPresenter presenter = SessionPresenter.getInstance();
    private HttpServer usage;
    private SimulatedBoard board;
    private ActivityController<ScanActivity> scanner;
    private ActivityController<LiveBoardActivity> screen;

    @Before
    public void pointTheAppAtTheStandInService() throws Exception {
        usage = LiveBoardActivityTest.startUsageService();
    }

    @After
    public void endTheSession() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (scanner != null) {
            scanner.pause().stop().destroy();
        }
        presenter.disconnect(true);
        if (board != null) {
            board.close();
        }
        usage.stop(0);
    }

    @Test
    public void theScannerShowsTheLastSnapshotAndTheScannedBoardContinuesWithThatPage() throws Exception {
        // This session gets two snapshots, timed 1000 and 2000, so the second one is the last.
        Session saved = Session.create(RuntimeEnvironment.getApplication(), "Monday");
        saved.takeSnapshot2(SnapshotPages.page(100), new TimedSnapshot(1000L));
        // The x values 100 and 1234 are what the board's content is later searched for, to tell
        // the two pages apart.
        saved.takeSnapshot2(SnapshotPages.page(1234, 5000), new TimedSnapshot(2000L));

        // the library's continue button: the scanner in continue mode, showing the session's last snapshot
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ((ListView) library.findViewById(R.id.library_list)).getChildAt(0).findViewById(R.id.library_list_item_left_continue).performClick();
        Intent scan = shadowOf(library).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        scanner = Robolectric.buildActivity(ScanActivity.class, scan).setup();
        ScanActivity activity = scanner.get();
        ImageView thumbnail = (ImageView) activity.findViewById(R.id.continue_scanner_thumbnail_view);
        // A width check shows the thumbnail was loaded from the saved snapshot.
        assertEquals(1200, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        // scanning a board's code opens the live board on it, continuing the session
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.preview_view)).getHolder());
        board = new SimulatedBoard(0, "SIM0000043", 102449401L, "Lab board");
        Intent live = MainActivityTest.scan(activity, LiveBoardActivityTest.boardLink(board.getPort()));
        assertEquals(LiveBoardActivity.class.getName(), live.getComponent().getClassName());
        // The scanner finishes once it has handed off to the live board.
        assertTrue(activity.isFinishing());
        screen = Robolectric.buildActivity(LiveBoardActivity.class, live).setup();
        BoardLinkTest.await(() -> presenter.hostSession != null && presenter.buildPresentationInfo().boardInfo != null);
        // The saved session's folder is reused, not a new session created.
        assertEquals(saved.dir.getPath(), presenter.hostSession.getPath());

        // the board gets the last page, not the first
        BoardLinkTest.await(() -> strokeXs(board.content).contains(1234));
        assertFalse(strokeXs(board.content).contains(100));
    }

    /** Where the strokes a board holds begin. */
    public static List<Integer> strokeXs(MessageQueue2 content) {
        synchronized (content.lock) {
            return content.messages.stream().filter(m -> m instanceof StrokeBegin).map(m -> ((StrokeBegin) m).getX()).toList();
        }
    }
}
