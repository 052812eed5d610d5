/*
 * Asks the bottom bar's listener for a snapshot when clicked, but only while the bar's snapshot
 * gallery button is enabled. Otherwise the click does nothing.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.liveboard.BottomBarLayout;

public final class ClearInkClickListener implements View.OnClickListener {

    final BottomBarLayout layout;

    public ClearInkClickListener(final BottomBarLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(final View v) {
        if (BottomBarLayout.getSnapshotGalleryButton(layout).isEnabled()) {
            BottomBarLayout.getListener(layout).onSnapshotRequested();
        }
    }

}
