/*
 * Main-thread task for a WORKSPACE message that copies the workspace's tethered flag into the
 * layout's tether permission and marks a board sync as pending.
 */
package unnamed;

import com.fendevio.protocol.Workspace;
import com.norletor.kapp.liveboard.LiveBoardLayout;

final class WorkspaceRunnable implements Runnable {
    final MessageQueueRunnable owner;
    final Message2 message;

    WorkspaceRunnable(MessageQueueRunnable owner, Message2 message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void run() {
        // The cast holds because the queue loop posts this only for WORKSPACE messages.
        LiveBoardLayout.setTetherAllowed(owner.layout, ((Workspace) this.message).isTethered());
        LiveBoardLayout.setBoardSyncPending(owner.layout, true);
    }
}
