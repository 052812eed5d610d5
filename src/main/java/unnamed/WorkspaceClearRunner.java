/*
 * Runnable that clears the selection by sending a null rectangle to the view's listener, then
 * refreshes the viewport tether, both for the view reached through the workspace listener.
 */
package unnamed;

import android.graphics.RectF;

import com.norletor.kapp.workspace.SimpleWorkspaceView;

public final class WorkspaceClearRunner implements Runnable {
  final SimpleWorkspaceView.WorkspaceListener listener;

  public WorkspaceClearRunner(SimpleWorkspaceView.WorkspaceListener workspacelistener) {
      listener = workspacelistener;
  }


    @Override
    public void run() {
        SimpleWorkspaceView.getListener(listener.view).onSelectionChanged((RectF) null);
        SimpleWorkspaceView.getViewportTether(listener.view).refresh();
        if(SimpleWorkspaceView.getDeviceInformation(listener.view) == null) return;
    }
}
