/*
 * Stores a received workspace message on the view and passes its bounds to the viewport tether.
 * Without bounds, the tether gets null and the tool settings are refreshed. With bounds, render
 * state is refreshed unless the previous bounds contain the new ones.
 */
package unnamed;

import android.graphics.Rect;

import com.fendevio.protocol.Workspace;
import com.norletor.kapp.workspace.SimpleWorkspaceView;

public final class WorkspaceInfoUpdater implements Runnable {
  final SimpleWorkspaceView view;
  final Message2 item;
  
  public WorkspaceInfoUpdater(SimpleWorkspaceView simpleworkspaceview, Message2 message2) {
      view = simpleworkspaceview;
      item = message2;
  }


    @Override
    public void run() {
        Logger.d(SimpleWorkspaceView.getLogTag(), "updating workspace info: %s", item);
        // Read before the setter runs, so the comparison below sees the earlier workspace, or null
        // on the first message.
        Workspace oldWorkspace = SimpleWorkspaceView.getWorkspaceData(view);
        SimpleWorkspaceView.setWorkspaceData(view, (Workspace) item);
        if(!SimpleWorkspaceView.getWorkspaceData(view).hasBounds()) {
            SimpleWorkspaceView.getViewportTether(view).setWorkspaceBounds((Rect) null);
            SimpleWorkspaceView.refreshToolSettings(view);
        } else {
            SimpleWorkspaceView.getViewportTether(view).setWorkspaceBounds(SimpleWorkspaceView.getWorkspaceBounds(view));
            Bounds oldBounds = oldWorkspace == null ? null : oldWorkspace.getBounds();
            Bounds newBounds = SimpleWorkspaceView.getWorkspaceData(view).getBounds();
            Logger.d(SimpleWorkspaceView.getLogTag(), "Updating workspace size: %s --> %s", oldBounds, newBounds);
            // When the old bounds contain the new ones, the refresh is skipped. A first workspace,
            // with null old bounds, always reaches the refresh.
            if(oldBounds != null && oldBounds.contains(newBounds)) {
                return;
            }
            Logger.d(SimpleWorkspaceView.getLogTag(), "Zooming out since new workspace bounds differ from old ones.");
            SimpleWorkspaceView.refreshRenderState(view);
        }
    }

}
