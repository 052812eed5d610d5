/*
 * Applies a received viewport to the viewport tether when the whiteboard is ready and the view
 * follows the host. Otherwise it stores the viewport as pending, and SyncBeginCompletion flushes
 * it once following resumes.
 */
package unnamed;

import com.fendevio.protocol.Viewport;
import com.norletor.kapp.workspace.SimpleWorkspaceView;

public final class ViewportUpdater implements Runnable {
  final SimpleWorkspaceView view;
  final Message2 item;
  
  public ViewportUpdater(SimpleWorkspaceView simpleworkspaceview, Message2 message2) {
      view = simpleworkspaceview;
      item = message2;
  }


    @Override
    public void run() {
        Logger.d(SimpleWorkspaceView.getLogTag(), "updating viewport info: %s", item);
        if(SimpleWorkspaceView.isWhiteboardReady(view) && SimpleWorkspaceView.isFollowHost(view)) {
            SimpleWorkspaceView.getViewportTether(view).setViewport((Viewport) item);
        } else {
            Logger.d(SimpleWorkspaceView.getLogTag(), "Not ready: %s", item);
            SimpleWorkspaceView.setPendingViewport(view, (Viewport)item);
        }
    }
}
