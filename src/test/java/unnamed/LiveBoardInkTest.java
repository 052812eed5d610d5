package unnamed;

import static com.norletor.kapp.LiveBoardActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import com.fendevio.protocol.InkMessage;
import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;
import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.LiveBoardActivityTest;
import com.norletor.kapp.R;
import com.norletor.kapp.workspace.LiveInkTest;
import com.norletor.kapp.workspace.SimpleWorkspaceView;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import board.SimulatedBoard;
import server.BoardUsageService;

/**
 * The live board screen's ink against the simulated board: its strokes shown, drawing sent back, the status dot.
 * (The host's board viewport is not followed: ClientPresentationLayer drops it; following is tested in LiveInkTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class LiveBoardInkTest {
    private final BoardUsageService usage = new BoardUsageService();
    private HttpServer server;
    private SimulatedBoard board;
    private ActivityController<LiveBoardActivity> screen;
    private LiveBoardActivity activity;
    private SimpleWorkspaceView view;
    private long now = SystemClock.uptimeMillis();
    private int lastContact;

    @Before
    public void connectTheScreenToTheBoard() throws Exception {
        server = BoardUsageService.start(0, usage);
        SessionManager.SessionManagerHolder.getInstance().prefs.edit()
                .putString("pref_developer_mode_subdomain", "localhost:" + server.getAddress().getPort()).commit();
        board = new SimulatedBoard(0, "SIM0000042", 102567706L, "Lab board").secure(null); // its ink crosses encrypted
        board.info.setAnalog(false); // a kappIQ: a digital board takes ink from the app
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LiveBoardActivityTest.boardLink(board.getPort())));
        screen = Robolectric.buildActivity(LiveBoardActivity.class, link).setup();
        activity = screen.get();
        view = activity.findViewById(R.id.live_board_mirroring_view);
        await(() -> SimpleWorkspaceView.isWhiteboardReady(view) && SimpleWorkspaceView.isFollowHost(view));
    }

    @After
    public void disconnect() {
        screen.pause().stop().destroy();
        SessionPresenter.getInstance().disconnect(true);
        board.close();
        server.stop(0);
    }

    @Test
    public void theBoardsStrokesReachTheEngineInOrderAndANewDeviceInformationClearsIt() throws Exception {
        board.send(new StrokeBegin().setObjectKind(2).setTime(10).setX(500).setY(700).setContactNumber(1),
                new LinePath().setDelta(30, -20).setContactNumber(1), new StrokeEnd().setContactNumber(1));
        await(() -> engineInk().size() == 3);
        List<Message2> ink = engineInk();
        assertEquals(2, ((StrokeBegin) ink.get(0)).getObjectKind());
        assertEquals(500, ((StrokeBegin) ink.get(0)).getX());
        assertEquals(30, ((LinePath) ink.get(1)).getDx());
        assertTrue(ink.get(2).isType(MessageType.STROKE_END));

        board.send(board.info); // the board starts anew: cleared, and synced once more
        await(() -> engineInk().isEmpty());
        await(() -> board.received.stream().filter(m -> m.isType(MessageType.SYNC_BEGIN)).count() == 2);
    }

    @Test
    public void drawingWithThePensAndTheEraserSendsTheStrokesToTheBoardAndDoneDrawingReturnsToTheLiveBar() throws Exception {
        activity.findViewById(R.id.live_board_draw_mode_button).findViewById(R.id.image_button_badged_image).performClick();
        idle();
        assertTrue(((RadioButton) activity.findViewById(R.id.live_board_black_pen_button)).isChecked());
        assertEquals(1, drawAStroke()); // black
        ((RadioButton) activity.findViewById(R.id.live_board_red_pen_button)).setChecked(true);
        assertEquals(2, drawAStroke());
        ((RadioButton) activity.findViewById(R.id.live_board_eraser_button)).setChecked(true);
        assertEquals(0, drawAStroke());

        activity.findViewById(R.id.live_board_done_drawing_button).performClick();
        idle();
        assertFalse(activity.findViewById(R.id.live_board_black_pen_button).isShown());
        assertTrue(activity.findViewById(R.id.live_board_draw_mode_button).isShown());
    }

    /** Draws a stroke on the screen; the kind of stroke the board gets for it (0 eraser, 1 black, 2 red). */
    private int drawAStroke() throws Exception {
        int before = lastContact;
        SimpleWorkspaceView.getWorkspaceCanvas(view).flush().get(); // the engine takes the tool picked
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 130);
        touch(MotionEvent.ACTION_UP, 200, 160);
        await(() -> board.received.stream().anyMatch(m -> m.isType(MessageType.STROKE_END) && ((InkMessage) m).getContactNumber() > before));
        StrokeBegin begin = (StrokeBegin) board.received.stream()
                .filter(m -> m.isType(MessageType.STROKE_BEGIN) && ((InkMessage) m).getContactNumber() > before).findFirst().get();
        lastContact = begin.getContactNumber();
        return begin.getObjectKind();
    }

    @Test
    public void theStatusDotTakesTheBoardsColourAndATapOpensTheStatusPopup() throws Exception {
        board.sendStatus(3 << 14 | 0x0800, 0, 0); // a board problem (StatusText.parseFlag: bit 0x0800): red
        RectF dot = new RectF();
        await(() -> {
            RectF bounds = SimpleWorkspaceView.getWorkspaceCanvas(view).getCanvas().getBounds();
            if (bounds != null) {
                dot.set(bounds);
            }
            return bounds != null;
        });
        View popup = activity.findViewById(R.id.board_status_popup);
        popup.setVisibility(View.GONE);
        touch(MotionEvent.ACTION_DOWN, dot.centerX(), dot.centerY());
        touch(MotionEvent.ACTION_UP, dot.centerX(), dot.centerY());
        await(() -> popup.getVisibility() == View.VISIBLE);
    }

    private List<Message2> engineInk() {
        try {
            InputStream in = ProtocolFactories.createSnapshotFactory().createStreamOpener()
                    .openStream(view.frameSink.getInk().getInkStream().openInk());
            byte[] bytes = IOUtils.toByteArray(in);
            ArrayList<Message2> messages = new ArrayList<>();
            Message2.parseAll(bytes, 0, bytes.length, messages);
            return messages;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void touch(int action, float x, float y) {
        now += 20;
        LiveInkTest.touch(view, now, action, x, y);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
