/*
 * Callable that flushes the owner's workspace and returns null, so a caller that submits it can
 * wait on the result until the flush has run.
 */
package unnamed;

import com.norletor.enw.whiteboardlite.WorkspaceView;

import java.util.concurrent.Callable;

public final class WorkspaceVoidCallable2 implements Callable {
    final WorkspaceView.WorkspaceCommands owner;

    public WorkspaceVoidCallable2(final WorkspaceView.WorkspaceCommands owner) {
        this.owner = owner;
    }

    @Override
    public final Object call() {
        owner.view._workspace.flush();
        return null;
    }
}
