/*
 * Runnable that, when run, calls fitRect with the stored RectF on the _workspace of the control's
 * enclosing view; the rect is held by reference, not copied.
 */
package unnamed;

import android.graphics.RectF;

import com.norletor.enw.whiteboardlite.WorkspaceView;

public final class RectTask
  implements Runnable
{
  final WorkspaceView.Control owner;
  final RectF rect;
  
  public RectTask(WorkspaceView.Control paramControl, RectF paramRectF)
  {
    this.owner = paramControl;
    this.rect = paramRectF;
  }
  
  @Override
  public final void run()
  {
    this.owner.this$0._workspace.fitRect(this.rect);
  }
}
