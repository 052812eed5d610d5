/*
 * Runnable that zooms the owner's workspace at the captured point by the captured scale, reading
 * the workspace when run rather than at construction. If the workspace is null by then, nothing
 * happens; the PointF is held by reference.
 */
package unnamed;

import android.graphics.PointF;

import com.norletor.enw.whiteboardlite.WorkspaceView;

public final class WorkspacePointScaleRunnable implements Runnable {
    final WorkspaceView.WorkspaceCommands owner;
    final PointF point;
    final float scale;

    public WorkspacePointScaleRunnable(final WorkspaceView.WorkspaceCommands owner, final PointF point, final float scale) {
        this.owner = owner;
        this.point = point;
        this.scale = scale;
    }

    @Override
    public final void run() {
        // Skip if there is no workspace
        if (owner.view._workspace != null) {
            owner.view._workspace.zoomAt(point, scale);
        }
    }
}
