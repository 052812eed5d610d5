package unnamed;

import com.norletor.enw.whiteboardlite.IViewportChangedEventListener;
import com.norletor.enw.whiteboardlite.WorkspaceView;

/**
 * Runnable that adds the captured viewport-change listener to the owner's workspace when run. Each
 * run adds it again, because this code does no duplicate check, and the workspace is not checked
 * for null.
 */
public final class WorkspaceViewportListenerRunnable implements Runnable {
    final WorkspaceView.WorkspaceCommands owner;
    final IViewportChangedEventListener viewport_changed_event_listener;

    public WorkspaceViewportListenerRunnable(final WorkspaceView.WorkspaceCommands owner, final IViewportChangedEventListener viewport_changed_event_listener) {
        this.owner = owner;
        this.viewport_changed_event_listener = viewport_changed_event_listener;
    }

    @Override
    public final void run() {
        owner.view._workspace.addViewportListener(viewport_changed_event_listener);
    }
}
