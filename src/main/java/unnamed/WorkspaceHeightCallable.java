/*
 * Callable whose call returns the content bounds of the _workspace held by the control's enclosing
 * view, typed as Object because the Callable is raw.
 */
package unnamed;

import com.norletor.enw.whiteboardlite.WorkspaceView;

import java.util.concurrent.Callable;

public final class WorkspaceHeightCallable
  implements Callable
{
  final WorkspaceView.Control owner;
  
  public WorkspaceHeightCallable(WorkspaceView.Control paramControl)
  {
    this.owner = paramControl;
  }
  
  @Override
  public final Object call()
  {
    return this.owner.this$0._workspace.getContentBounds();
  }
}
