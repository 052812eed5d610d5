/*
 * Deferred registration of a double-tap listener on the owner's workspace: the listener is
 * captured at construction and added when run, so registration happens on whichever thread runs
 * it. The workspace field is not checked for null.
 */
package unnamed;

import com.norletor.enw.whiteboardlite.IDoubleTapGestureListener;
import com.norletor.enw.whiteboardlite.WorkspaceView;

public final class WorkspaceListenerRunnable implements Runnable {
    final WorkspaceView.WorkspaceCommands owner;
    final IDoubleTapGestureListener listener;

    public WorkspaceListenerRunnable(final WorkspaceView.WorkspaceCommands owner, final IDoubleTapGestureListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void run() {
        owner.view._workspace.addDoubleTapListener(listener);
    }
}
