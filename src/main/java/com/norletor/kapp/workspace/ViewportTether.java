package com.norletor.kapp.workspace;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.fendevio.protocol.Viewport;
import com.norletor.enw.whiteboardlite.IViewportChangedEventListener;
import com.norletor.enw.whiteboardlite.WorkspaceView;

import java.util.concurrent.ExecutionException;

import unnamed.CoordinateMap;
import unnamed.Logger;
import unnamed.PointScroller;
import unnamed.ViewportCenterTask;
import unnamed.ViewportPauseTask;
import unnamed.WorkspaceControl;

/**
 * Constrains the pan and zoom of the canvas to match a specified
 * area (such as the location on a web window).
 */
public class ViewportTether {

  private static final String TAG = ViewportTether.class.getSimpleName();

  private final WorkspaceView workspaceView;
  private SimpleWorkspaceView.WorkspaceEvents listener;

  boolean following = true;

  /**
   * Defines the zoom/pan bounds of the algorithm.
   */
  Rect tetherBounds = null;

  /**
   * Flag for whether the viewport following/tethering should be held off.
   * This only becomes true if the user tells the app to disengage the
   * viewport but there isn't a tether bounds set yet.
   */
  boolean pendingDisengage = false;

  /**
   * Last viewport location received from the host.
   */
  Rect lastViewportRect = null;

  PointF pendingPan = null;
  Float pendingZoom = null;

  /**
   * The rectangle, based on the workspace contents, that maps directly to
   * the viewport as given by the host.
   */
  RectF canvasRect = null;
  private final WorkspaceControl canvas;

  private ViewportChangeListener viewportListener = null;

  /**
   * Creates a new viewport tether.
   *
   * @param listener Listener for certain call backs, such as when a scroll is done.
   * @param workspaceView The whiteboard reference view.
   */
  public ViewportTether(SimpleWorkspaceView.WorkspaceEvents listener, WorkspaceView workspaceView) {
    this.listener = listener;
    this.workspaceView = workspaceView;
    this.canvas = workspaceView.getWorkspace();
  }

  public static PointF setPendingPan(ViewportTether tether, PointF pan) {
    tether.pendingPan = pan;
    return pan;
  }

  public static Float setPendingZoom(ViewportTether tether, Float zoom) {
    tether.pendingZoom = zoom;
    return zoom;
  }

  public static WorkspaceControl getCanvas(ViewportTether tether) {
    return tether.canvas;
  }

  /** Turns following off; the flag is always cleared. */
  public static boolean disengage(ViewportTether tether, boolean follow) {
    tether.following = false;
    return false;
  }

  public static SimpleWorkspaceView.WorkspaceEvents getListener(ViewportTether tether) {
    return tether.listener;
  }

  public final void setWorkspaceBounds(Rect tetherBounds) {
    this.tetherBounds = tetherBounds;
    following = tetherBounds != null && !pendingDisengage;
    if (!following) {
      this.lastViewportRect = null;
    }
  }

  public final void setViewport(Viewport message) {
    Logger.info(TAG, "Applying viewport message: %s,", message);
    if (!message.isFollow()) {
      Logger.debug(TAG, "Viewport message flagged as not follow.  Not using.");
    } else {
      lastViewportRect = new Rect(
          message.getLeft(),
          message.getTop(),
          message.getRight(),
          message.getBottom());
      if (following) {
        Rect workspaceSpaceRect = new Rect(
            message.getLeft(),
            message.getTop(),
            message.getRight(),
            message.getBottom());
        zoomAndPanToRect(workspaceSpaceRect);
      } else {
        Logger.debug(TAG, "Viewport follow/tethering disengaged.  Not updating.");
      }
    }
  }

  /**
   * Performs the actual zoom and pan in the Whiteboard view.
   *
   * @param workspaceSpaceRect The target viewport region, provided by the host.
   */
  void zoomAndPanToRect(Rect workspaceSpaceRect) {
    Logger.debug(TAG, "zoomAndPanToFitWorkspaceRect: %s", workspaceSpaceRect);

    // Store this rect in the canvas' space for awareness of manual panning
    // and zooming.
    CoordinateMap coordinateMap = computeCoordinateMap();
    if (coordinateMap == null) {
      Logger.warn(TAG, "Coordinate map null.  Unable to update viewport.");
    } else {
      canvasRect = coordinateMap.mapToCanvas(workspaceSpaceRect);

      // Now do the actual viewport move/adjustment.
      move:
      if ((coordinateMap = computeCoordinateMap()) == null) {
        Logger.warn(TAG, "Coordinate map null.  Unable to update viewport.");
      } else {
        PointScroller scroller = workspaceView.getWorkspaceNavigator();
        if (scroller == null) {
          Logger.warn(TAG, "No workspace navigator set.  Unable to move viewport.");
        } else {
          RectF mappedRectInCanvas = coordinateMap.mapToCanvas(workspaceSpaceRect);
          PointF targetCenter = new PointF(
              mappedRectInCanvas.centerX(), mappedRectInCanvas.centerY());
          Logger.debug(TAG, "Mapped kapp viewport: %s to canvas rect: %s",
              workspaceSpaceRect, mappedRectInCanvas);
          Logger.debug(TAG, "Centre of new viewport: %s", targetCenter);

          float currentZoom;
          RectF currentViewport;
          try {
            // Get the current viewport and current zoom.
            currentViewport = canvas.getViewport().get();
            currentZoom = canvas.getScale().get();
          } catch (InterruptedException e) {
            Logger.debug(TAG, "Interrupted getting current viewport operation.  Exiting.");
            break move;
          } catch (ExecutionException e) {
            Logger.warn(TAG, "Execution error getting current viewport: %s", e);
            break move;
          }
          Logger.debug(TAG, "Current canvas viewport: %s, current zoom: %f",
              currentViewport, currentZoom);

          float targetXOverlap = mappedRectInCanvas.right - mappedRectInCanvas.left;
          float currentXOverlap = currentViewport.right - currentViewport.left;
          float targetYOverlap = mappedRectInCanvas.bottom - mappedRectInCanvas.top;
          float currentYOverlap = currentViewport.bottom - currentViewport.top;
          float xScaleFactor = currentXOverlap / targetXOverlap;
          float yScaleFactor = currentYOverlap / targetYOverlap;
          float targetZoomX = currentZoom * xScaleFactor;
          float targetZoomY = currentZoom * yScaleFactor;
          Logger.debug(TAG, "Current width: %f, New Width: %f, new zoom: %f",
              currentXOverlap, targetXOverlap, targetZoomX);
          Logger.debug(TAG, "Current height: %f, New height: %f, new zoom: %f",
              currentYOverlap, targetYOverlap, targetZoomY);

          scroller.scrollToPoint(targetCenter, Math.min(targetZoomX, targetZoomY));
        }
      }
      Logger.info(TAG, "Viewport message applied");
    }
  }

  public final void refresh() {
    if (canvas != null) {
      if (viewportListener == null) {
        Logger.debug(TAG, "Adding viewport change listener.");
        viewportListener = new ViewportChangeListener();
        workspaceView.getWorkspace().addViewportListener(viewportListener);
      }
    } else {
      Logger.debug(TAG, "Can't add viewport listener.");
    }

    if (pendingPan != null && pendingZoom != null) {
      PointScroller scroller = workspaceView.getWorkspaceNavigator();
      if (scroller == null) {
        Logger.warn(TAG, "No workspace navigator set.  Unable to move viewport.");
      } else {
        scroller.scrollToPoint(pendingPan, pendingZoom);
      }
    } else if (lastViewportRect != null) {
      zoomAndPanToRect(lastViewportRect);
    }
  }

  private CoordinateMap computeCoordinateMap() {
    if (workspaceView.getWorkspace() == null) {
      return null;
    }
    RectF currentKappView;
    try {
      currentKappView = (RectF) workspaceView.getWorkspace().getContentBounds().get();
    } catch (Exception e) {
      Logger.error(TAG, "Unable to get canvas bounds: %s", e);
      return null;
    }
    if (currentKappView == null) {
      return null;
    }
    if (tetherBounds == null) {
      return null;
    }
    return new CoordinateMap(tetherBounds, currentKappView);
  }


  /**
   * Listens for a manual pan or zoom of the view and disengages the host
   * viewport tracking/following.
   */
  public class ViewportChangeListener implements IViewportChangedEventListener {
    public final ViewportTether tether = ViewportTether.this;

    @Override
    public void onViewportPanZoomStart(Args args) {
      Logger.debug(TAG, "onViewportPanZoomStart()");
    }

    @Override
    public void onViewportPanZoomEnd(Args args) {
      final RectF currentViewport = args.getViewportRect();
      Logger.debug(TAG, "onViewportPanZoomEnd() --> %s", currentViewport);
      Handler mainHandler = new Handler(Looper.getMainLooper());
      mainHandler.post(new ViewportCenterTask(this, currentViewport));
      boolean doingTethering = following && lastViewportRect != null;
      boolean hasViewportLocation = canvasRect != null;
      if (doingTethering && hasViewportLocation) {
        // If user manually pans or zooms, disengage the following.
        Logger.debug(TAG, "Manual pan action; disengaging viewport.");
        mainHandler.post(new ViewportPauseTask(this));
      }
    }
  }
}
