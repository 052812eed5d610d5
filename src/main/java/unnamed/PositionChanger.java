/*
 * Runnable that passes the captured int to setToolStyle on the workspace view, on whichever thread
 * runs it.
 */
package unnamed;

import com.norletor.kapp.workspace.SimpleWorkspaceView;

public final class PositionChanger implements Runnable {
  final SimpleWorkspaceView view;
  final int position;

  public PositionChanger(SimpleWorkspaceView simpleworkspaceview, int i) {
    view = simpleworkspaceview;
    position = i;
  }


  @Override
  public void run() {
    view.setToolStyle(position);
  }
}
