/*
 * Runnable that, when run, passes ColorSettings captured at construction to onColorChanged on the
 * listener of a WorkspaceView.Callbacks.
 */
package unnamed;

import com.norletor.enw.whiteboardlite.WorkspaceView;

public final class ItemAddTask
  implements Runnable
{
  final WorkspaceView.Callbacks owner;
  final ColorSettings colors;
  
  public ItemAddTask(WorkspaceView.Callbacks paramCallbacks, ColorSettings paramColor)
  {
    this.owner = paramCallbacks;
    this.colors = paramColor;
  }
  
  @Override
  public final void run()
  {
    this.owner.listener.onColorChanged(this.colors);
  }
}
