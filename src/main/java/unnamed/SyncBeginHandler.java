/*
 * Handles a SYNC_BEGIN message. If the view is following the host, it drops that mode, reports
 * sync lost and disables the workspace view. It then stores this SyncBegin as the pending sync
 * that SyncBeginCompletion later checks.
 */
package unnamed;

import com.fendevio.protocol.SyncBegin;
import com.norletor.kapp.workspace.SimpleWorkspaceView;

public final class SyncBeginHandler implements Runnable {
  final SimpleWorkspaceView view;
  final Message2 item;
  final SyncBegin begin;

  public SyncBeginHandler(SimpleWorkspaceView simpleworkspaceview, Message2 message2, SyncBegin syncbegin) {
      view = simpleworkspaceview;
      item = message2;
      begin = syncbegin;
  }


    @Override
    public void run() {
        Logger.d(SimpleWorkspaceView.getLogTag(), "handle SYNC_BEGIN: %s", item);
        if(SimpleWorkspaceView.isFollowHost(view)) {
            SimpleWorkspaceView.setFollowHost(view, false);
            SimpleWorkspaceView.getListener(view).onSyncLost();
            SimpleWorkspaceView.getWorkspaceView(view).setEnabled(false);
        }
        SimpleWorkspaceView.setPendingSync(view, begin);
        // Clears following again without a condition, so the flag ends false even when the branch
        // above was skipped.
        SimpleWorkspaceView.setFollowHost(view, false);
    }
}
