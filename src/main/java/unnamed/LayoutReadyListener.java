/*
 * Repositions the bottom bar's status text after a requested layout pass finishes, then clears the
 * request.
 */
package unnamed;

import android.view.ViewTreeObserver;

import com.norletor.kapp.liveboard.BottomBarLayout;

/**
 * Reposition the status text once a pending layout pass has completed.
 */
public final class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final BottomBarLayout layout;

    public LayoutReadyListener(final BottomBarLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onGlobalLayout() {
        // Global layout callbacks fire on every layout pass. The pending flag limits the work to
        // one repositioning per request.
        if (BottomBarLayout.isPendingLayout(layout)) {
            layout.positionStatusText();
            BottomBarLayout.clearPendingLayout(layout, false);
        }
    }

}
