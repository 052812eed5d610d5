package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;

/** Maps workspace (board) coordinates linearly onto the canvas, the tether bounds onto the canvas content. */
public final class CoordinateMap {
    private final Rect workspace;
    private final RectF canvas;

    public CoordinateMap(Rect workspace, RectF canvas) {
        this.workspace = workspace;
        this.canvas = canvas;
    }

    public final RectF mapToCanvas(Rect rect) {
        float sx = canvas.width() / workspace.width();
        float sy = canvas.height() / workspace.height();
        return new RectF(canvas.left + (rect.left - workspace.left) * sx, canvas.top + (rect.top - workspace.top) * sy,
                canvas.left + (rect.right - workspace.left) * sx, canvas.top + (rect.bottom - workspace.top) * sy);
    }
}
