/*
 * Selection-tool interface returned by Canvas2.getSelectionTool and WorkspaceControl.getCanvas:
 * orientation, lock, zoom and grid settings, a hit test and bounds.
 */
package unnamed;

import android.graphics.RectF;

public abstract interface ViewportController
{
  public abstract void setOrientation(int paramInt);
  
  public abstract void setLocked(boolean paramBoolean);
  
  public abstract boolean containsPoint(float paramFloat1, float paramFloat2);
  
  public abstract RectF getBounds();
  
  public abstract void setZoomLevel(int paramInt);
  
  public abstract void setGridSpacing(int paramInt);
}
