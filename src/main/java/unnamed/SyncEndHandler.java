/*
 * Handles a SYNC_END message. When the whiteboard is ready, it completes the sync render for the
 * stored pending SyncBegin and refreshes the viewport tether. Otherwise it logs the message and
 * sets the view's sync-render-pending flag instead.
 */
package unnamed;

import com.norletor.kapp.workspace.SimpleWorkspaceView;

public final class SyncEndHandler implements Runnable {
  final SimpleWorkspaceView view;
  final Message2 item;

  public SyncEndHandler(SimpleWorkspaceView simpleworkspaceview, Message2 message2) {
      view = simpleworkspaceview;
      item = message2;
  }

    @Override
    public void run() {
        Logger.d(SimpleWorkspaceView.getLogTag(), "handle SYNC_END: %s", item);
        if(SimpleWorkspaceView.isWhiteboardReady(view)) {
            SimpleWorkspaceView.onSyncRenderComplete(view, SimpleWorkspaceView.getPendingSync(view));
            Asserts.assertNotNull(null, SimpleWorkspaceView.getDeviceInformation(view));
            SimpleWorkspaceView.getViewportTether(view).refresh();
        } else {
            Logger.d(SimpleWorkspaceView.getLogTag(), "Not ready: %s", item);
            SimpleWorkspaceView.setSyncRenderPending(view, true);
        }
    }
}
