/*
 * Runnable that, when run, forwards a captured zoom factor and int mode to zoomBy on the
 * _workspace of the control's enclosing view.
 */
package unnamed;

import com.norletor.enw.whiteboardlite.WorkspaceView;

public final class ScaleTask
  implements Runnable
{
  final WorkspaceView.Control owner;
  final float factor;
  final int mode;
  
  public ScaleTask(WorkspaceView.Control paramControl, float paramFloat, int paramInt)
  {
    this.owner = paramControl;
    this.factor = paramFloat;
    this.mode = paramInt;
  }
  
  @Override
  public final void run()
  {
    this.owner.this$0._workspace.zoomBy(this.factor, this.mode);
  }
}
