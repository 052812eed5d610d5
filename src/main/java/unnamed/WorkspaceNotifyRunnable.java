/*
 * Runnable that refreshes the owner's workspace when run; if the workspace field is null at that
 * moment, it does nothing.
 */
package unnamed;

import com.norletor.enw.whiteboardlite.WorkspaceView;

public final class WorkspaceNotifyRunnable implements Runnable {
    final WorkspaceView.WorkspaceCommands owner;

    public WorkspaceNotifyRunnable(final WorkspaceView.WorkspaceCommands owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Skip if there is no workspace
        if (owner.view._workspace != null) {
            owner.view._workspace.refresh();
        }
    }
}
