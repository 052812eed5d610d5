/*
 * Command object that, when run, sets the owner's workspace interactive flag to the captured
 * value; unlike WorkspaceNotifyRunnable, it does not check that the workspace exists.
 */
package unnamed;

import com.norletor.enw.whiteboardlite.WorkspaceView;

public final class WorkspaceBooleanRunnable implements Runnable {
    final WorkspaceView.WorkspaceCommands owner;
    final boolean enabled;

    public WorkspaceBooleanRunnable(final WorkspaceView.WorkspaceCommands owner, final boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        owner.view._workspace.setInteractive(enabled);
    }
}
