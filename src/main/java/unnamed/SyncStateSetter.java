/*
 * Runnable that passes its captured flag to updateWorkspaceBounds on the workspace view when it
 * runs.
 */
package unnamed;

import com.norletor.kapp.workspace.SimpleWorkspaceView;

public final class SyncStateSetter implements Runnable {
  final SimpleWorkspaceView view;
  final boolean enabled;
  
  public SyncStateSetter(SimpleWorkspaceView simpleworkspaceview, boolean flag) {
      view = simpleworkspaceview;
      enabled = flag;
  }


    @Override
    public void run() {
        SimpleWorkspaceView.updateWorkspaceBounds(view, enabled);
    }
}
