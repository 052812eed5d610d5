/*
 * Callable that refreshes the owner's workspace and returns null; unlike WorkspaceNotifyRunnable,
 * it does not check that the workspace exists.
 */
package unnamed;

import com.norletor.enw.whiteboardlite.WorkspaceView;

import java.util.concurrent.Callable;

public final class WorkspaceVoidCallable3 implements Callable {
    final WorkspaceView.WorkspaceCommands owner;

    public WorkspaceVoidCallable3(final WorkspaceView.WorkspaceCommands owner) {
        this.owner = owner;
    }

    @Override
    public final Object call() {
        owner.view._workspace.refresh();
        return null;
    }
}
