/*
 * Hosts a whiteboard WorkspaceView inside a FrameLayout and stands between host messages and the
 * canvas, most of which can only be acted on once the workspace reports ready. Until
 * OnWorkspaceReady runs on the main thread, a tool request is held as a single pendingAction, sync
 * and viewport data wait in pendingSync and pendingViewport, and colors are stored for later
 * replay. Once ready, WorkspaceListener wires the tap listeners, replays the stored state, starts
 * the repeating bounds check and hands any pending sync to onSyncRenderComplete. Static accessors
 * let outside runners read and set the view's private state, and many entry points assert they run
 * on the main thread.
 */
package com.norletor.kapp.workspace;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.SyncBegin;
import com.fendevio.protocol.Viewport;
import com.fendevio.protocol.Workspace;
import com.norletor.enw.whiteboardlite.IDoubleTapGestureListener;
import com.norletor.enw.whiteboardlite.ITapGestureListener;
import com.norletor.enw.whiteboardlite.ITimestampProvider;
import com.norletor.enw.whiteboardlite.WorkspaceView;

import java.util.Objects;
import java.util.concurrent.Future;

import unnamed.Backend;
import unnamed.Asserts;
import unnamed.ColorSettings;
import unnamed.DoubleTapZoomRunner;
import unnamed.InkInputReader;
import unnamed.InkMessageQueue;
import unnamed.InputHost;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.PositionChanger;
import unnamed.PreferenceReader;
import unnamed.ReaderProvider;
import unnamed.StrokeWidth;
import unnamed.SyncBeginWaiter;
import unnamed.SyncStateSetter;
import unnamed.TapRunner;
import unnamed.ToolListener;
import unnamed.ViewportController;
import unnamed.WorkspaceControl;
import unnamed.WorkspaceReadyRunner;
import unnamed.WorkspaceRefresher;
import unnamed.WorkspaceShowTask;
import unnamed.WorkspaceClearRunner;
import unnamed.WorkspaceUpdateRunner;

/**
 * Simple view to show the whiteboard.
 */
public class SimpleWorkspaceView extends FrameLayout {
  public static String tag = SimpleWorkspaceView.class.getSimpleName();
  private static final float BASE_WIDTH_SCALE = 0.13f;
  private static final float TRAJECTORY_POINT_DISTANCE = 0.3f;
  private final float baseScale = 1f;
  public int orientation;

  /**
   * Set by an orientation change while ready and consumed by the next onLayout, so the zoom reset
   * happens once per change after the new layout is applied.
   */
  private boolean needsLayout;
  public WorkspaceEvents listener;

  private final ConstructorToken initToken;
  /** Token passed to the private constructor. */
  public static final class ConstructorToken {}

  public SimpleWorkspaceView(Context context, AttributeSet attrs) {
    this(context, attrs, new ConstructorToken());
  }

  private SimpleWorkspaceView(Context context, AttributeSet attrs, ConstructorToken initToken) {
    super(context, attrs);
    this.initToken = initToken;
  }

  /** Callback interface for changes to the workspace. */
  public interface WorkspaceEvents {
    void onSelectionChanged(RectF newWorkspaceBounds);
    void onSyncComplete();
    void onContentLoaded(Message2 message);

    void onSyncLost();
    void onCanvasResized();
    void onTetherAvailable();
  }

  public Handler mainHandler;

  // The whiteboard reference view and canvas render.
  public WorkspaceView workspaceView;
  public WorkspaceControl workspaceCanvas;

  public Backend frameSink;
  public InkInputReader eventSink;
  public InkMessageQueue resizeNotifier;

  public PreferenceReader settings;
  public ReaderProvider sessionTools;
  public ITimestampProvider timestampProvider;

  Object lock = new Object();
  private DeviceInformation deviceInfo;
  private Workspace workspaceData;
  public boolean whiteboardReady;
  private ToolListener toolChanger;
  private RectF lastWorkspaceBounds;
  public Handler postHandler;
  /**
   * Only one slot: a second tool request made before the workspace is ready replaces the first,
   * and only the last one runs in OnWorkspaceReady.
   */
  private Runnable pendingAction;
  private boolean syncRenderPending;
  private SyncBegin pendingSync;

  public float density;

  public InputHost sessionHost;

  private int statusColor;
  private int canvasBoundsColor;
  private final float pointRadius = 20f;

  public ViewportTether viewportTether;
  private boolean syncRendered;
  private Viewport pendingViewport;

  /**
   * @return A tag for this class to use in logging.
   */
  public static String getLogTag() {
    return tag;
  }

  /**
   * These static setters return the value they store, so a caller can assign and use it in one
   * expression.
   */
  public static DeviceInformation setDeviceInformation(SimpleWorkspaceView view, DeviceInformation deviceInfo) {
    view.deviceInfo = deviceInfo;
    return deviceInfo;
  }

  public static SyncBegin setPendingSync(SimpleWorkspaceView view, SyncBegin begin) {
    view.pendingSync = begin;
    return begin;
  }

  public static Viewport setPendingViewport(SimpleWorkspaceView view, Viewport viewport) {
    view.pendingViewport = viewport;
    return viewport;
  }

  public static Workspace setWorkspaceData(SimpleWorkspaceView view, Workspace workspace) {
    view.workspaceData = workspace;
    return workspace;
  }

  public static void applyWorkspaceBounds(SimpleWorkspaceView view, RectF workspaceBounds) {
    view.applyWorkspaceBounds(workspaceBounds);
  }

  /**
   * Reports syncRendered, the flag that also gates flushPendingViewport and enabling workspaceView
   * in OnWorkspaceReady.
   */
  public static boolean isFollowHost(SimpleWorkspaceView view) {
    return view.syncRendered;
  }

  public static boolean setFollowHost(SimpleWorkspaceView view, boolean rendered) {
    view.syncRendered = rendered;
    return rendered;
  }

  public static WorkspaceEvents getListener(SimpleWorkspaceView view) {
    return view.listener;
  }

  /**
   * Hands the pending sync over once the workspace has finished rendering.
   */
  public static void onSyncRenderComplete(SimpleWorkspaceView view, SyncBegin begin) {
    // The assert holds when called from OnWorkspaceReady because whiteboardReady is set there
    // before the syncRenderPending check.
    Asserts.check("Workspace not ready when sync rendering complete.", view.whiteboardReady);
    ensureMainThread();
    Future<Void> future = view.workspaceCanvas.flush();
    // The flush Future is not waited on here; it goes with the SyncBeginWaiter to postHandler's
    // thread, keeping the main thread free.
    view.postHandler.post(new SyncBeginWaiter(view, future, begin));
  }

  /** Marks a sync as waiting for the workspace; the flag is always set. */
  public static boolean setSyncRenderPending(SimpleWorkspaceView view, boolean pending) {
    view.syncRenderPending = true;
    return true;
  }

  public static WorkspaceView getWorkspaceView(SimpleWorkspaceView view) {
    return view.workspaceView;
  }

  /**
   * Initiates the process of refreshing the canvas drawing, showing
   * the current workspace data from the host.
   */
  public static void refreshRenderState(SimpleWorkspaceView component) {
    // Both steps need the canvas and device information, so nothing happens before the workspace
    // is ready; OnWorkspaceReady calls this again once it is.
    if (component.whiteboardReady && component.deviceInfo != null) {
      component.applyToolSettings();
      component.workspaceCanvas.reset();
    }
  }

  /**
   * Reports the canvas bounds to the listener when they change, and checks
   * again after a short delay if asked to.
   */
  public static void updateWorkspaceBounds(SimpleWorkspaceView view, boolean repeat) {
    ensureMainThread();
    RectF bounds = view.workspaceCanvas.getCanvas().getBounds();
    // Objects.equals tolerates the null lastWorkspaceBounds of the first call, so the first bounds
    // read are always reported.
    if (!Objects.equals(view.lastWorkspaceBounds, bounds)) {
      view.lastWorkspaceBounds = bounds;
      view.applyWorkspaceBounds(view.lastWorkspaceBounds);
    }
    if (repeat) {
      // With repeat true, a SyncStateSetter carrying the same flag is posted every 50 ms, so
      // bounds changes are noticed by polling rather than by callback.
      view.postDelayed(new SyncStateSetter(view, repeat), 50L);
    }
  }

  public static Workspace getWorkspaceData(SimpleWorkspaceView view) {
    return view.workspaceData;
  }

  public static ViewportTether getViewportTether(SimpleWorkspaceView view) {
    return view.viewportTether;
  }

  public static void refreshToolSettings(SimpleWorkspaceView view) {
    view.applyToolSettings();
  }

  public static Rect getWorkspaceBounds(SimpleWorkspaceView view) {
    return view.computeWorkspaceBounds();
  }

  public static boolean isWhiteboardReady(SimpleWorkspaceView view) {
    return view.whiteboardReady;
  }

  public static SyncBegin getPendingSync(SimpleWorkspaceView view) {
    return view.pendingSync;
  }

  public static DeviceInformation getDeviceInformation(SimpleWorkspaceView view) {
    return view.deviceInfo;
  }

  public static void flushPendingViewport(SimpleWorkspaceView view) {
    // All three conditions must hold; the viewport is applied once and then cleared, so a second
    // call does nothing until a new one is stored.
    if (view.whiteboardReady && view.syncRendered && view.pendingViewport != null) {
      Logger.debug(tag, "Processing viewport now that whiteboard is ready and rendered.");
      view.viewportTether.setViewport(view.pendingViewport);
      view.pendingViewport = null;
    }
  }

  public static Handler getMainHandler(SimpleWorkspaceView view) {
    return view.mainHandler;
  }

  public static WorkspaceControl getWorkspaceCanvas(SimpleWorkspaceView view) {
    return view.workspaceCanvas;
  }

  public final void selectDefaultTool() {
    ensureMainThread();
    if (whiteboardReady) {
      workspaceView.getToolChanger().selectDefaultTool();
    } else {
      // Before readiness, the request is kept as a runnable and replayed in OnWorkspaceReady
      // instead of the default tool selection.
      pendingAction = new WorkspaceUpdateRunner(this);
    }
  }

  public final void setToolStyle(int color) {
    ensureMainThread();
    if (whiteboardReady) {
      ColorSettings colorSettings = new ColorSettings(
          0,
          color,
          1.0f);
      toolChanger.onColorChanged(colorSettings);
    } else {
      pendingAction = new PositionChanger(this, color);
    }
  }

  public final void setToolWidth() {
    ensureMainThread();
    if (whiteboardReady) {
      // Width scales with screen density, for example density 2.0 times pointRadius 20 gives 40.
      StrokeWidth strokeWidth = new StrokeWidth(density * pointRadius);
      toolChanger.onWidthChanged(strokeWidth);
    } else {
      pendingAction = new WorkspaceRefresher(this);
    }
  }

  public void setFollowTheHostsViewport(boolean followHost) {
    ViewportTether tether = this.viewportTether;
    // Disengaging before any tether bounds exist only records pendingDisengage, which
    // ViewportTether.setWorkspaceBounds reads to start with following off.
    if (!followHost && tether.tetherBounds == null) {
      tether.pendingDisengage = true;
    } else {
      tether.pendingDisengage = false;
      tether.following = followHost;
      // Following the host discards any pan and zoom saved for refresh, since the host viewport
      // takes over; disengaging keeps them.
      tether.pendingPan = followHost ? null : tether.pendingPan;
      tether.pendingZoom = followHost ? null : tether.pendingZoom;
      if (followHost && tether.lastViewportRect != null) {
        tether.zoomAndPanToRect(tether.lastViewportRect);
      } else if (tether.lastViewportRect != null) {
        // Clearing canvasRect stops ViewportChangeListener from posting a pause task on the next
        // manual pan, because it requires canvasRect to be non-null.
        tether.canvasRect = null;  // This is reset each time the viewport is moved.
      }
    }
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    int newOrientation = newConfig.orientation;
    if (newOrientation != this.orientation) {
      this.orientation = newOrientation;
      // workspaceCanvas is only assigned once ready, so before that the orientation is recorded
      // but nothing is cancelled or reset.
      if (whiteboardReady) {
        workspaceCanvas.cancelFling();
        needsLayout = true;
      }
    }
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if (needsLayout) {
      workspaceCanvas.resetZoom();
      needsLayout = false;
    }
  }

  public void setCanvasBoundsColor(int color) {
    ensureMainThread();
    canvasBoundsColor = color;
    if (whiteboardReady) {
      workspaceCanvas.scrollTo(Color.red(color), Color.green(color), Color.blue(color));
    }
  }

  public void setStatusColor(int color) {
    ensureMainThread();
    statusColor = color;
    if (whiteboardReady) {
      ViewportController controller = workspaceCanvas.getCanvas();
      controller.setOrientation(color);
      // A fully transparent color leaves the controller unlocked; the sizes scale with density,
      // for example density 2.0 gives a zoom level of 28 and grid spacing 40.
      controller.setLocked(Color.alpha(color) > 0);
      controller.setZoomLevel((int) (14 * density));
      controller.setGridSpacing((int) (20 * density));
    }
  }

  private void applyToolSettings() {
    if (whiteboardReady && deviceInfo != null) {
      Rect rawWorkspaceBounds = computeWorkspaceBounds();
      // Every edge is scaled by 0.13, for example bounds 0,0,1920,1080 become 0,0,249.6,140.4.
      RectF workspaceBounds = new RectF(
          rawWorkspaceBounds.left * BASE_WIDTH_SCALE,
          rawWorkspaceBounds.top * BASE_WIDTH_SCALE,
          rawWorkspaceBounds.right * BASE_WIDTH_SCALE,
          rawWorkspaceBounds.bottom * BASE_WIDTH_SCALE);
      final float tolerance;
      // Analog devices get a tolerance of 45, others 0.
      if (deviceInfo.getAnalog()) {
        tolerance = 45.0f;
      } else {
        tolerance = 0.0f;
      }
      workspaceCanvas.zoomBy(tolerance, 10);
      workspaceCanvas.panBy(0f, 0f);
      workspaceCanvas.fitRect(workspaceBounds);

      settings.readFloat("TRAJECTORY_POINT_DISTANCE",
          (deviceInfo.getAnalog()) ? 0.05f : TRAJECTORY_POINT_DISTANCE);
      workspaceCanvas.setInteractive(true);
    }
  }

  /**
   * @return Bounds of the current workspace based on the workspace data
   * received from the host, or else the physical size of the device.
   */
  private Rect computeWorkspaceBounds() {
    Rect workspaceBounds = null;
    // Host-supplied bounds win; the device's physical size is the fallback, and the result is null
    // when neither is available, which getWorkspaceBounds callers must handle. applyToolSettings
    // checks deviceInfo first, so it always gets a rectangle.
    if (workspaceData != null && workspaceData.hasBounds()) {
      workspaceBounds = new Rect(
          workspaceData.getLeft(),
          workspaceData.getTop(),
          workspaceData.getRight(),
          workspaceData.getBottom());
    } else {
      if (deviceInfo != null) {
        workspaceBounds = new Rect(0, 0, deviceInfo.getPhysicalWidth(), deviceInfo.getPhysicalHeight());
      } else {
        Logger.warn(tag, "getWorkspaceBounds before device info initialized");
      }
    }

    return workspaceBounds;
  }

  private void applyWorkspaceBounds(RectF workspaceBounds) {
    // A null or empty rectangle is reported as null; for example RectF(10, 10, 10, 50) has zero
    // width and is sent as null.
    listener.onSelectionChanged(
        (workspaceBounds == null || workspaceBounds.isEmpty()) ? null : workspaceBounds);
  }

  private static void ensureMainThread() {
    // Compares the main looper with the calling thread's looper, so a call from a thread without a
    // looper fails as well.
    Asserts.equal(null, Looper.getMainLooper(), Looper.myLooper());
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    eventSink.stop();
    resizeNotifier.stop();
    // quitSafely lets messages already due finish, then postHandler's thread stops, so later posts
    // to it are not run.
    postHandler.getLooper().quitSafely();
  }

  public class DoubleTapListener implements IDoubleTapGestureListener {
    public final SimpleWorkspaceView view = SimpleWorkspaceView.this;
    private DoubleTapListener() {}

    public void onDoubleTap(float x, float y) {
      // Whether the canvas is zoomed is delivered as a Future, and the DoubleTapZoomRunner that
      // receives it runs on postHandler's thread rather than blocking the gesture callback.
      Future<Boolean> future = workspaceCanvas.isZoomed();
      postHandler.post(new DoubleTapZoomRunner(this, future, x, y));
    }
  }

  public class TapListener implements ITapGestureListener {
    public final SimpleWorkspaceView view = SimpleWorkspaceView.this;
    private TapListener() {}

    public void onSingleTapAnnotation(int id, float x, float y) {
      // Annotation taps are handled as canvas taps, with hitAnnotation passed as false.
      onSingleTapCanvas(id, false, x, y);
    }

    public void onSingleTapCanvas(int id, boolean hitAnnotation, float x, float y) {
      // Taps outside the canvas controller's area are ignored; only taps inside post a TapRunner
      // to the main thread.
      if (workspaceCanvas.getCanvas().containsPoint(x, y)) {
        mainHandler.post(new TapRunner(this));
      }
    }
  }

  public class WorkspaceListener implements WorkspaceView.Listener {
    public final SimpleWorkspaceView view = SimpleWorkspaceView.this;

    public WorkspaceListener() {}

    @Override
    public void OnWorkspaceDrewFirstFrameAfterResize() {
      // Readiness is turned off in OnWorkspaceResized and back on here once the resized workspace
      // has drawn a frame.
      resizeNotifier.setReady(true);
      mainHandler.post(new WorkspaceShowTask(this));
    }

    @Override
    public void OnWorkspaceReady() {
      if (Looper.myLooper() != Looper.getMainLooper()) {
        // The callback may come from another thread; it is re-posted so the state below is only
        // touched on the main thread.
        mainHandler.post(new WorkspaceReadyRunner(this));
      } else {
        ensureMainThread();
        // Set first so that setStatusColor, setCanvasBoundsColor and refreshRenderState below take
        // their ready branches instead of only storing values.
        whiteboardReady = true;
        toolChanger = workspaceView.getToolChanger();
        // Run the action requested before the workspace was ready, if any.
        if (pendingAction != null) {
          pendingAction.run();
          pendingAction = null;
        } else {
          toolChanger.selectDefaultTool();
        }
        workspaceCanvas = workspaceView.getWorkspace();
        workspaceCanvas.addTapListener(new TapListener());
        settings.readInt("HIT_TEST_TOLERANCE", 100);
        workspaceCanvas.addDoubleTapListener(new DoubleTapListener());
        // Colors default to 0, so they are replayed only when a caller set one with nonzero alpha
        // before readiness.
        if (Color.alpha(statusColor) > 0) {
          setStatusColor(statusColor);
        }
        refreshRenderState(SimpleWorkspaceView.this);
        if (Color.alpha(canvasBoundsColor) > 0) {
          setCanvasBoundsColor(canvasBoundsColor);
        }
        // Starts the 50 ms polling of canvas bounds that continues for the life of the view.
        updateWorkspaceBounds(SimpleWorkspaceView.this, true);
        if (syncRendered) {
          workspaceView.setEnabled(true);
          flushPendingViewport(SimpleWorkspaceView.this);
        }
        resizeNotifier.setReady(true);
        if (syncRenderPending) {
          onSyncRenderComplete(SimpleWorkspaceView.this, pendingSync);
        }
        setVisibility(VISIBLE);
        // Adds the viewport change listener once and re-applies any saved pan and zoom or the last
        // host viewport.
        viewportTether.refresh();
      }
    }

    @Override
    public void OnWorkspaceResized() {
      resizeNotifier.setReady(false);
      mainHandler.post(new WorkspaceClearRunner(this));
    }
  }
}
