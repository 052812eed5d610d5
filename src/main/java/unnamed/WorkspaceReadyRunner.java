/*
 * Runnable that invokes OnWorkspaceReady on the given workspace listener, on whichever thread runs
 * it.
 */
package unnamed;

import com.norletor.kapp.workspace.SimpleWorkspaceView;

public final class WorkspaceReadyRunner implements Runnable {
  final SimpleWorkspaceView.WorkspaceListener listener;

  public WorkspaceReadyRunner(SimpleWorkspaceView.WorkspaceListener workspacelistener) {
      listener = workspacelistener;
  }

  @Override
  public void run() {
    listener.OnWorkspaceReady();
  }
}
