package unnamed;

import com.fendevio.protocol.Workspace;
import com.norletor.kapp.liveboard.LiveBoardLayout;

final class WorkspaceRunnable implements Runnable {
    final MessageQueueRunnable owner;
    final ProtocolMessage message;

    WorkspaceRunnable(MessageQueueRunnable owner, ProtocolMessage message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void run() {
        LiveBoardLayout.setTetherShown(owner.layout, ((Workspace) this.message).isTethered());
        LiveBoardLayout.setBoardSyncPending(owner.layout, true);
    }
}
