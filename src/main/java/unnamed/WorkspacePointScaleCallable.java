/*
 * Callable bound to a ViewportCommands owner that starts the workspace input's animation toward
 * the captured point and scale. It reads the workspace field when call runs and returns null, so
 * only the side effect matters to a caller.
 */
package unnamed;

import android.graphics.PointF;

import com.norletor.enw.whiteboardlite.WorkspaceView;

import java.util.concurrent.Callable;

public final class WorkspacePointScaleCallable implements Callable {
    final WorkspaceView.ViewportCommands owner;
    final PointF point;
    final float scale;

    public WorkspacePointScaleCallable(final WorkspaceView.ViewportCommands owner, final PointF point, final float scale) {
        this.owner = owner;
        this.point = point;
        this.scale = scale;
    }

    @Override
    public final Object call() {
        owner.view._workspace.getInput().animatePoint(point, scale);
        return null;
    }
}
