/*
 * Blocks until the given future finishes, then posts a SyncBeginCompletion to the view's main
 * handler so that the completion runs on that handler's thread.
 */
package unnamed;

import com.fendevio.protocol.SyncBegin;
import com.norletor.kapp.workspace.SimpleWorkspaceView;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class SyncBeginWaiter implements Runnable {
  final SimpleWorkspaceView view;
  final Future pending;
  final SyncBegin begin;
  
  public SyncBeginWaiter(SimpleWorkspaceView simpleworkspaceview, Future future, SyncBegin syncbegin) {
      view = simpleworkspaceview;
      pending = future;
      begin = syncbegin;
  }


    @Override
    public void run() {
        try {
            pending.get();
        } catch (InterruptedException | ExecutionException e) {
            Asserts.assertNotNull(null, null);
        }
        // Also posted after an interrupted or failed get(), because the catch block does not
        // return.
        SimpleWorkspaceView.getMainHandler(view).post(new SyncBeginCompletion(this));
    }
}
