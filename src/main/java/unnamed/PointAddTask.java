/*
 * Runnable that, when run, passes a captured StrokeWidth to onWidthChanged on the listener of a
 * WorkspaceView.Callbacks.
 */
package unnamed;

import com.norletor.enw.whiteboardlite.WorkspaceView;

public final class PointAddTask
  implements Runnable
{
  final WorkspaceView.Callbacks owner;
  final StrokeWidth width;
  
  public PointAddTask(WorkspaceView.Callbacks paramCallbacks, StrokeWidth paramPoint)
  {
    this.owner = paramCallbacks;
    this.width = paramPoint;
  }
  
  @Override
  public final void run()
  {
    this.owner.listener.onWidthChanged(this.width);
  }
}
