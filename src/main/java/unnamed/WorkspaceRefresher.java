/*
 * Runnable that calls setToolWidth on the workspace view, on whichever thread runs it.
 */
package unnamed;

import com.norletor.kapp.workspace.SimpleWorkspaceView;

public final class WorkspaceRefresher implements Runnable {
  final SimpleWorkspaceView view;

  public WorkspaceRefresher(SimpleWorkspaceView simpleworkspaceview) {
    view = simpleworkspaceview;
  }

  @Override
  public void run() {
    view.setToolWidth();
  }

}
