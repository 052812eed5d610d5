/*
 * Global layout callback that repositions the sharing popup after a layout pass, but only when the
 * layout has flagged a pending reposition.
 */
package unnamed;

import android.view.ViewTreeObserver;

import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class ViewportLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final LiveBoardLayout layout;

    public ViewportLayoutListener(LiveBoardLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onGlobalLayout() {
        if (LiveBoardLayout.isSharingPopupLayoutPending(layout)) {
            layout.updateSharingPopupPosition(false);
            // Clearing the flag stops later layout passes from repositioning again.
            LiveBoardLayout.clearSharingPopupLayoutPending(layout, false);
        }
    }
}
