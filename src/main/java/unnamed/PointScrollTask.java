/*
 * Runnable that, when run, calls panBy with the dx and dy captured at construction on the
 * _workspace of the control's enclosing view.
 */
package unnamed;

import com.norletor.enw.whiteboardlite.WorkspaceView;

public final class PointScrollTask
  implements Runnable
{
  final WorkspaceView.Control owner;
  final float dx;
  final float dy;
  
  public PointScrollTask(WorkspaceView.Control paramControl, float paramFloat1, float paramFloat2)
  {
    this.owner = paramControl;
    this.dx = paramFloat1;
    this.dy = paramFloat2;
  }
  
  @Override
  public final void run()
  {
    this.owner.this$0._workspace.panBy(this.dx, this.dy);
  }
}
