/*
 * Runnable that calls selectDefaultTool on the workspace view, on whichever thread runs it.
 */
package unnamed;

import com.norletor.kapp.workspace.SimpleWorkspaceView;

public final class WorkspaceUpdateRunner implements Runnable {
  final SimpleWorkspaceView view;

  public WorkspaceUpdateRunner(SimpleWorkspaceView simpleworkspaceview) {
      view = simpleworkspaceview;
  }

  @Override
  public void run() {
    view.selectDefaultTool();
  }

}
