/*
 * Main-thread follow-up posted by SyncBeginWaiter that turns following the host back on, enables
 * the workspace view, reports sync complete and flushes any pending viewport.
 */
package unnamed;

import com.norletor.kapp.workspace.SimpleWorkspaceView;

final class SyncBeginCompletion implements Runnable {
  final SyncBeginWaiter waiter;

  SyncBeginCompletion(SyncBeginWaiter syncbeginwaiter) {
      waiter = syncbeginwaiter;
  }


    @Override
    public void run() {
        // Reference comparison: if a later SYNC_BEGIN has replaced the pending sync, this
        // completion is stale and does nothing.
        if(SimpleWorkspaceView.getPendingSync(waiter.view) != waiter.begin) {
            return;
        }
        SimpleWorkspaceView.setFollowHost(waiter.view, true);
        SimpleWorkspaceView.getWorkspaceView(waiter.view).setEnabled(true);
        SimpleWorkspaceView.getListener(waiter.view).onSyncComplete();
        SimpleWorkspaceView.flushPendingViewport(waiter.view);
    }
}
