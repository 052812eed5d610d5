/*
 * Runnable that registers a captured ITapGestureListener through addTapListener on the _workspace
 * of the control's enclosing view. Registration happens on whichever thread runs the task, at the
 * time it runs.
 */
package unnamed;

import com.norletor.enw.whiteboardlite.ITapGestureListener;
import com.norletor.enw.whiteboardlite.WorkspaceView;

public final class TapListenerTask
  implements Runnable
{
  final WorkspaceView.Control owner;
  final ITapGestureListener listener;
  
  public TapListenerTask(WorkspaceView.Control paramControl, ITapGestureListener paramITapGestureListener)
  {
    this.owner = paramControl;
    this.listener = paramITapGestureListener;
  }
  
  @Override
  public final void run()
  {
    this.owner.this$0._workspace.addTapListener(this.listener);
  }
}
