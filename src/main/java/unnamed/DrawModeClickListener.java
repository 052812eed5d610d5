/*
 * Tells the bottom bar's listener that the workspace is hidden when clicked, but only while the
 * snapshot button is enabled. Otherwise the click is ignored.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.liveboard.BottomBarLayout;

public final class DrawModeClickListener implements View.OnClickListener {

    final BottomBarLayout layout;

    public DrawModeClickListener(final BottomBarLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(final View v) {
        if (BottomBarLayout.getSnapshotButton(layout).isEnabled()) {
            BottomBarLayout.getListener(layout).onWorkspaceHidden();
        }
    }

}
