/*
 * Callable that returns the owner's workspace viewport as a plain Object, read when call runs, so
 * the caller must cast the result.
 */
package unnamed;

import com.norletor.enw.whiteboardlite.WorkspaceView;

import java.util.concurrent.Callable;

public final class WorkspaceOwnerCallable implements Callable {
    final WorkspaceView.WorkspaceCommands owner;

    public WorkspaceOwnerCallable(final WorkspaceView.WorkspaceCommands owner) {
        this.owner = owner;
    }

    @Override
    public final Object call() {
        return owner.view._workspace.getViewport();
    }
}
