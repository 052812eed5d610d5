package com.norletor.kapp.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.SyncBegin;
import com.fendevio.protocol.SyncEnd;
import com.fendevio.protocol.Viewport;
import com.fendevio.protocol.Workspace;
import com.norletor.enw.whiteboardlite.KappProtocolIntegratorBridge;
import com.norletor.enw.whiteboardlite.WorkspaceView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import unnamed.DeviceInformationHandler;
import unnamed.InkInputReader;
import unnamed.InkMessageQueue;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.SyncBeginHandler;
import unnamed.SyncEndHandler;
import unnamed.ViewportUpdater;
import unnamed.WhiteboardLiteFactory;
import unnamed.WorkspaceInfoUpdater;

/**
 * The live board's ink below the screen: the workspace view wired as LiveBoardLayout wires it, over the native
 * engine and protocol stand-ins, given the board's messages as MessageQueueRunnable hands them on. Only what the
 * screen (LiveBoardInkTest) cannot reach: following a host's viewport, and the status dot's hidden and missed taps.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveInkTest {
    /** What the view tells the live board layout. */
    static final class Events implements SimpleWorkspaceView.WorkspaceEvents {
        /**
         * These fields are volatile because the test thread polls them while the ink threads may
         * set them.
         */
        volatile RectF dot;
        volatile boolean synced, tetherOffered;
        volatile int taps;

        public void onSelectionChanged(RectF bounds) { dot = bounds; }
        public void onSyncComplete() { synced = true; }
        public void onContentLoaded(Message2 message) { }
        public void onSyncLost() { synced = false; }
        /**
         * A tap on the status dot arrives here, so it is counted as a tap.
         */
        public void onCanvasResized() { taps++; }
        public void onTetherAvailable() { tetherOffered = true; }
    }

    private final Events events = new Events();
    private ActivityController<Activity> screen;
    private SimpleWorkspaceView view;
    /**
     * touch() adds 20 ms per event from this start, so successive events have increasing times.
     */
    private long now = SystemClock.uptimeMillis();

    @Before
    public void wireTheWorkspaceAsTheLiveBoardDoes() throws Exception {
        screen = Robolectric.buildActivity(Activity.class).setup();
        view = new SimpleWorkspaceView(screen.get(), null);
        view.listener = events;
        view.timestampProvider = () -> 4242L;
        view.mainHandler = new Handler(Looper.getMainLooper());
        // The post handler gets its own thread, apart from the main looper, which runs only when
        // the test idles it.
        HandlerThread thread = new HandlerThread("WaitForRenderFuture");
        thread.start();
        view.postHandler = new Handler(thread.getLooper());
        view.density = view.getResources().getDisplayMetrics().density;
        view.workspaceView = new WorkspaceView(screen.get(), null);
        view.addView(view.workspaceView);
        view.frameSink = WhiteboardLiteFactory.create();
        view.workspaceView.initialize(view.frameSink);
        view.workspaceView.setListener(view.new WorkspaceListener());
        view.sessionHost = view.frameSink.getInput();
        view.settings = view.frameSink.getRenderer().reader();
        view.sessionHost.setTimestampProvider2(view.timestampProvider);
        KappProtocolIntegratorBridge bridge = new KappProtocolIntegratorBridge(view.sessionHost);
        view.viewportTether = new ViewportTether(events, view.workspaceView);
        view.eventSink = new InkInputReader(bridge, view.frameSink, events);
        view.resizeNotifier = new InkMessageQueue(bridge, events);
        // The reader thread started here is joined in tear-down, to show that leaving the screen
        // stops it.
        view.eventSink.reader = view.eventSink.new ReaderThread();
        view.eventSink.reader.start();
        view.resizeNotifier.start();
        screen.get().setContentView(view);
        // Messages are delivered only once the whiteboard is ready and laid out.
        await(() -> SimpleWorkspaceView.isWhiteboardReady(view) && view.getWidth() > 0);
        // Host coordinates below are mapped through this 9300 x 5200 physical size.
        deliver(new DeviceInformation(2).setPhysicalWidth(9300).setPhysicalHeight(5200));
        await(() -> contentBounds().width() > 0);
    }

    @After
    public void leavingTheScreenStopsTheInkThreads() throws Exception {
        // The reader is taken before tear-down. join waits up to 5 s for it to end.
        InkInputReader.ReaderThread reader = view.eventSink.reader;
        screen.pause().stop().destroy();
        reader.join(5000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void theHostsViewportIsFollowedUntilTheUserPansAwayAndRefollowingReturnsToIt() throws Exception {
        deliver(new Workspace(0).setBounds(0, 0, 9300, 5200));
        // The sync has to finish before a host viewport is followed.
        SyncBegin sync = new SyncBegin(2);
        deliver(sync);
        deliver(new SyncEnd());
        await(() -> events.synced);

        // The host viewport spans 1000..3000 by 1000..2000, centred at (2000, 1500) and 2000 wide,
        // so both the expected centre x and the width scale by 2000/9300.
        deliver(new Viewport().setFollow(true).setLeft(1000).setTop(1000).setRight(3000).setBottom(2000));
        RectF content = contentBounds();
        await(() -> Math.abs(viewport().centerX() - (content.left + content.width() * 2000 / 9300)) < 1);
        RectF followed = viewport();
        assertEquals(content.top + content.height() * 1500 / 5200, followed.centerY(), 1);
        assertEquals(content.width() * 2000 / 9300, followed.width(), 1);

        // Screen pixels divided by zoom give content units.
        float zoom = view.workspaceCanvas.getScale().get();
        // The drag from (400, 300) to (300, 250) moves the finger -100, -50 px, so the viewport
        // centre moves +100/zoom, +50/zoom.
        touch(MotionEvent.ACTION_DOWN, 400, 300);
        touch(MotionEvent.ACTION_MOVE, 350, 275);
        touch(MotionEvent.ACTION_MOVE, 300, 250);
        touch(MotionEvent.ACTION_UP, 300, 250);
        await(() -> events.tetherOffered);
        RectF panned = viewport();
        assertEquals(followed.centerX() + 100 / zoom, panned.centerX(), 0.5);
        assertEquals(followed.centerY() + 50 / zoom, panned.centerY(), 0.5);

        // Once panned away, a new host viewport is not followed and the centre stays put.
        deliver(new Viewport().setFollow(true).setLeft(4000).setTop(1000).setRight(6000).setBottom(2000));
        assertEquals(panned.centerX(), viewport().centerX(), 0.01);

        // Following again jumps to the latest host viewport: centre x = (4000 + 6000) / 2 = 5000.
        view.setFollowTheHostsViewport(true);
        await(() -> Math.abs(viewport().centerX() - (content.left + content.width() * 5000 / 9300)) < 1);
    }

    @Test
    public void theStatusDotShowsInTheBoardsColourAndATapOnItAsksForTheStatusPopup() throws Exception {
        assertNull(events.dot);
        view.setStatusColor(Color.GREEN);
        await(() -> events.dot != null);
        // The dot is 2 x 14 dp square, 20 dp in from the right and bottom edges.
        float radius = 14 * view.density, margin = 20 * view.density;
        assertEquals(new RectF(view.getWidth() - margin - 2 * radius, view.getHeight() - margin - 2 * radius,
                view.getWidth() - margin, view.getHeight() - margin), events.dot);

        // A tap away from the dot is not counted.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        // A one-second gap keeps the next tap apart in time from the one before.
        now += 1000;
        touch(MotionEvent.ACTION_DOWN, events.dot.centerX(), events.dot.centerY());
        touch(MotionEvent.ACTION_UP, events.dot.centerX(), events.dot.centerY());
        await(() -> events.taps == 1);

        // Colour 0 hides the dot, and a tap where it was is no longer counted.
        view.setStatusColor(0);
        await(() -> events.dot == null);
        now += 1000;
        touch(MotionEvent.ACTION_DOWN, view.getWidth() - margin - radius, view.getHeight() - margin - radius);
        touch(MotionEvent.ACTION_UP, view.getWidth() - margin - radius, view.getHeight() - margin - radius);
        idle();
        assertEquals(1, events.taps);
    }

    /** Hands a board message on as MessageQueueRunnable does. */
    private void deliver(Message2 message) {
        switch (MessageType.fromId(message.getType())) {
            case SYNC_END:
                view.resizeNotifier.setSyncing(false);
                view.mainHandler.post(new SyncEndHandler(view, message));
                break;
            case SYNC_BEGIN:
                view.resizeNotifier.setSyncing(true);
                view.mainHandler.post(new SyncBeginHandler(view, message, (SyncBegin) message));
                break;
            case VIEWPORT:
                view.mainHandler.post(new ViewportUpdater(view, message));
                break;
            case WORKSPACE:
                view.mainHandler.post(new WorkspaceInfoUpdater(view, message));
                break;
            case DEVICE_INFORMATION:
                view.resizeNotifier.onDeviceInformation();
                // The canvas is reset before the handler is posted, and only once the whiteboard
                // is ready.
                if (view.whiteboardReady) {
                    view.workspaceCanvas.reset();
                }
                view.mainHandler.post(new DeviceInformationHandler(view, message));
                break;
            default:
        }
        // Every message, whatever its type, also reaches onMessage.
        view.resizeNotifier.onMessage(message);
        // Idling runs the posted handler, so the message has been handled by the time deliver
        // returns.
        idle();
    }

    private void touch(int action, float x, float y) {
        now += 20;
        touch(view, now, action, x, y);
    }

    /** A touch on the workspace at the given uptime, passed on as the screen's view passes it. */
    public static void touch(SimpleWorkspaceView view, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.workspaceView.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    private RectF contentBounds() {
        try {
            // The bounds come as a future. The 5 s limit turns a stalled render into a failure
            // instead of a hang.
            return view.workspaceCanvas.getContentBounds().get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private RectF viewport() {
        try {
            return view.workspaceCanvas.getViewport().get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // Advances the main looper's clock 10 ms and runs what falls due.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep, about 10 s of real waiting.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
