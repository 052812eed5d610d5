/*
 * Declares control of a workspace. Viewport moves, listener registration and interactivity changes
 * return nothing, while queries and several actions return Futures the caller can wait on. Many
 * methods share names and parameters with Canvas2.
 */
package unnamed;

import android.graphics.PointF;
import android.graphics.RectF;

import com.norletor.enw.whiteboardlite.IDoubleTapGestureListener;
import com.norletor.enw.whiteboardlite.ITapGestureListener;
import com.norletor.enw.whiteboardlite.IViewportChangedEventListener;

import java.util.concurrent.Future;

public abstract interface WorkspaceControl
{
  public abstract ViewportController getCanvas();
  
  public abstract void panBy(float paramFloat1, float paramFloat2);
  
  public abstract void zoomBy(float paramFloat, int paramInt);
  
  /**
   * Takes three ints, like Canvas2.scrollBy, which TripleTask calls with three captured values.
   */
  public abstract void scrollTo(int paramInt1, int paramInt2, int paramInt3);
  
  public abstract void zoomAt(PointF paramPointF, float paramFloat);
  
  public abstract void fitRect(RectF paramRectF);
  
  public abstract void addDoubleTapListener(IDoubleTapGestureListener paramIDoubleTapGestureListener);
  
  public abstract void addTapListener(ITapGestureListener paramITapGestureListener);
  
  public abstract void addViewportListener(IViewportChangedEventListener paramIViewportChangedEventListener);
  
  public abstract void setInteractive(boolean paramBoolean);
  
  /**
   * Future.get blocks until the value is ready and wraps a failure in ExecutionException.
   */
  public abstract Future<RectF> getViewport();
  
  public abstract Future<RectF> getContentBounds();
  
  public abstract Future<Float> getScale();
  
  public abstract void reset();
  
  public abstract Future<Boolean> isAnimating();
  
  public abstract Future<Void> startFling();
  
  public abstract Future<Void> cancelFling();
  
  public abstract Future<Void> resetZoom();
  
  public abstract Future<Void> clearSelection();

  public abstract Future<Void> flush();

  public abstract Future<Boolean> isZoomed();
}
