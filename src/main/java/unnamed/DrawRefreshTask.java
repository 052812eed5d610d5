/*
 * Runnable that, when run, calls onStop on the listener of the WorkspaceView.Callbacks it was
 * built with.
 */
package unnamed;

import com.norletor.enw.whiteboardlite.WorkspaceView;

public final class DrawRefreshTask
  implements Runnable
{
  final WorkspaceView.Callbacks owner;
  
  public DrawRefreshTask(WorkspaceView.Callbacks paramCallbacks)
  {
    this.owner = paramCallbacks;
  }
  
  @Override
  public final void run()
  {
    this.owner.listener.onStop();
  }
}
