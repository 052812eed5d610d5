/*
 * Tells the bottom bar's listener that the workspace is shown when clicked. The gate is the share
 * button's enabled state, not the state of the clicked view.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.liveboard.BottomBarLayout;

/**
 * Invoke the listener if the button is enabled.
 */
public final class EnabledAwareClickListener implements View.OnClickListener {

    final BottomBarLayout layout;

    public EnabledAwareClickListener(final BottomBarLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(final View v) {
        if (BottomBarLayout.getShareButton(layout).isEnabled()) {
            BottomBarLayout.getListener(layout).onWorkspaceShown();
        }
    }

}
