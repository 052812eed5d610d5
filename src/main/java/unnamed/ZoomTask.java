/*
 * Runnable that turns a signed factor into a rotateAt call at (x, y) on a WorkspaceView's
 * _workspace. A positive factor goes through with MODE_ONE. Zero or a negative factor goes with
 * MODE_TWO and is negated, so -0.5 becomes 0.5.
 */
package unnamed;

import android.graphics.PointF;

import com.norletor.enw.whiteboardlite.WorkspaceView;

public final class ZoomTask
  implements Runnable
{
  final WorkspaceView view;
  private float x;
  private float y;
  private float factor;
  
  public ZoomTask(WorkspaceView paramWorkspaceView, float paramFloat1, float paramFloat2, float paramFloat3)
  {
    this.view = paramWorkspaceView;
    this.x = paramFloat1;
    this.y = paramFloat2;
    this.factor = paramFloat3;
  }
  
  @Override
  public final void run()
  {
    if (this.factor > 0.0F)
    {
      this.view._workspace.rotateAt(new PointF(this.x, this.y), PointerModeEnum.MODE_ONE, this.factor);
      return;
    }
    this.view._workspace.rotateAt(new PointF(this.x, this.y), PointerModeEnum.MODE_TWO, -1.0F * this.factor);
  }
}
