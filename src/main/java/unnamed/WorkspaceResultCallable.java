package unnamed;

import com.norletor.enw.whiteboardlite.WorkspaceView;

import java.util.concurrent.Callable;

/**
 * Callable that returns the owner's workspace zoom as a boxed Object, read when call runs rather
 * than at construction.
 */
public final class WorkspaceResultCallable implements Callable {
    final WorkspaceView.WorkspaceCommands owner;

    public WorkspaceResultCallable(final WorkspaceView.WorkspaceCommands owner) {
        this.owner = owner;
    }

    @Override
    public final Object call() {
        return owner.view._workspace.getZoom();
    }
}
