/*
 * Declares the canvas the backend exposes. It covers viewport moves (pan, zoom, scroll, rotate,
 * fit), listener registration, access to helper objects, content and zoom queries, and lifecycle
 * calls such as flush, pause, resume and release.
 */
package unnamed;

import android.graphics.PointF;
import android.graphics.RectF;

import com.norletor.enw.whiteboardlite.IDoubleTapGestureListener;
import com.norletor.enw.whiteboardlite.IDrawCanvasListener;
import com.norletor.enw.whiteboardlite.ITapGestureListener;
import com.norletor.enw.whiteboardlite.IViewportChangedEventListener;

public abstract interface Canvas2
{
  /**
   * Returns the DrawListener that receives touch start, move and end calls.
   */
  public abstract DrawListener getDrawer();
  
  /**
   * PointScrollTask forwards its captured dx and dy here.
   */
  public abstract void panBy(float paramFloat1, float paramFloat2);
  
  public abstract void setViewRect(float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4);
  
  /**
   * ScaleTask forwards its captured factor and mode here.
   */
  public abstract void zoomBy(float paramFloat, int paramInt);
  
  public abstract void scrollBy(int paramInt1, int paramInt2, int paramInt3);
  
  public abstract void zoomAt(PointF paramPointF, float paramFloat);
  
  /**
   * ZoomTask calls this with a PointerModeEnum mode and a factor it has already made non-negative.
   */
  public abstract void rotateAt(PointF paramPointF, int paramInt, float paramFloat);
  
  public abstract void fitRect(RectF paramRectF);
  
  public abstract void addDoubleTapListener(IDoubleTapGestureListener paramIDoubleTapGestureListener);
  
  public abstract void addDrawListener(IDrawCanvasListener paramIDrawCanvasListener);
  
  public abstract void addTapListener(ITapGestureListener paramITapGestureListener);
  
  public abstract void addViewportListener(IViewportChangedEventListener paramIViewportChangedEventListener);
  
  public abstract void setInteractive(boolean paramBoolean);
  
  public abstract Resettable getLayers();
  
  public abstract CanvasController getCanvasController();
  
  public abstract ViewportController getSelectionTool();
  
  public abstract PointAnimator getInput();
  
  public abstract RectF getViewport();
  
  public abstract void clear();
  
  /**
   * WorkspaceHeightCallable returns this value from its call.
   */
  public abstract RectF getContentBounds();
  
  public abstract float getZoom();
  
  public abstract void flush();
  
  public abstract boolean isBusy();
  
  public abstract void refresh();
  
  public abstract void release();
  
  public abstract void pause();
  
  public abstract void resume();
}
