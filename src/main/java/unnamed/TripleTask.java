/*
 * Runnable that, when run, passes three captured ints to scrollBy on the _workspace of the
 * control's enclosing view.
 */
package unnamed;

import com.norletor.enw.whiteboardlite.WorkspaceView;

public final class TripleTask
  implements Runnable
{
  final WorkspaceView.Control owner;
  final int first;
  final int second;
  final int third;
  
  public TripleTask(WorkspaceView.Control paramControl, int paramInt1, int paramInt2, int paramInt3)
  {
    this.owner = paramControl;
    this.first = paramInt1;
    this.second = paramInt2;
    this.third = paramInt3;
  }
  
  @Override
  public final void run()
  {
    this.owner.this$0._workspace.scrollBy(this.first, this.second, this.third);
  }
}
