package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BoardLinkTest.await;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.Snapshot;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;
import com.norletor.kapp.GalleryActivity;
import com.norletor.kapp.LiveBoardActivityTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import board.SimulatedBoard;

/** The board's snapshot button during a session: a SNAPSHOT saves the page to the session's folder, closing the session saves unsaved ink. */
@RunWith(RobolectricTestRunner.class)
public class BoardSnapshotTest {
    private final SessionPresenter presenter = SessionPresenter.getInstance();
    private HttpServer usage;
    private SimulatedBoard board;

    @Before
    public void pointTheAppAtTheStandInService() throws Exception {
        // The usage service is started for every test, because opening a host session contacts it.
        usage = LiveBoardActivityTest.startUsageService();
    }

    @After
    public void endTheSession() {
        presenter.disconnect(true);
        if (board != null) {
            board.close();
        }
        usage.stop(0);
    }

    @Test
    public void aSnapshotOfTheBoardIsSavedAndInkLeftUnsavedIsSavedWhenTheSessionCloses() throws Exception {
        board = new SimulatedBoard(0, "SIM0000042", 102449401L, "Lab board");
        presenter.newHostSession(LiveBoardActivityTest.boardLink(board.getPort()));
        await(() -> presenter.buildPresentationInfo().boardInfo != null);
        // The path is read while the session is open; the folder is checked after the disconnect.
        String path = presenter.hostSession.getPath();
        File snapshots = new File(path, "snapshots");
        AtomicInteger saved = new AtomicInteger();
        // One ACTION_SNAPSHOTS_CHANGED broadcast is expected per saved snapshot, so this count
        // tracks the saves.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.incrementAndGet();
            }
        }, new IntentFilter(GalleryActivity.ACTION_SNAPSHOTS_CHANGED));

        // Ink followed by a Snapshot message from the board gives the first save.
        board.send(new StrokeBegin().setObjectKind(1).setNibSize(2).setX(100).setY(100), new LinePath().setDelta(50, 50), new StrokeEnd(), new Snapshot());
        await(() -> saved.get() == 1);
        // This second stroke has no Snapshot after it, so it is the unsaved ink.
        board.send(new StrokeBegin().setObjectKind(2).setNibSize(2).setX(3000).setY(900), new LinePath().setDelta(-50, 80), new StrokeEnd());
        MessageQueue queue = presenter.hostSession.getMessageQueue();
        // Disconnecting before the app has received both strokes could make the closing save miss
        // the second one. The list is read under its lock.
        await(() -> { synchronized (queue.lock) { return queue.messages.stream().filter(m -> m instanceof StrokeEnd).count() == 2; } });
        presenter.disconnect(true);
        // Closing the session saves the unsaved ink, which is the second broadcast.
        await(() -> saved.get() == 2);
        assertEquals(2, snapshots.list().length);
        for (File dir : snapshots.listFiles()) {
            assertTrue(new File(dir, "messages.msg").isFile() && new File(dir, "thumbnail.png").isFile());
        }
        // the last one holds the whole page: both strokes
        Snapshot2 last = Session.load(new File(path)).getSnapshots().get(1);
        // Two StrokeBegins show the last snapshot is the whole page, not just the ink added since
        // the first snapshot.
        assertEquals(2, SnapshotPages.read(last.openMessages()).stream().filter(m -> m instanceof StrokeBegin).count());
    }
}
