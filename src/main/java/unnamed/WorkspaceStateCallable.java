package unnamed;

import com.norletor.enw.whiteboardlite.WorkspaceView;

import java.util.concurrent.Callable;

/**
 * Callable that returns the workspace's isBusy result as a boxed Object, read at the moment call
 * runs on the executing thread.
 */
public final class WorkspaceStateCallable implements Callable {
    final WorkspaceView.WorkspaceCommands owner;

    public WorkspaceStateCallable(final WorkspaceView.WorkspaceCommands owner) {
        this.owner = owner;
    }

    @Override
    public final Object call() {
        return owner.view._workspace.isBusy();
    }
}
