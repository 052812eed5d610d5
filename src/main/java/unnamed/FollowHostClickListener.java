/*
 * Click handler that turns viewport following back on: it marks a board sync as pending, hides the
 * tether button, makes the workspace follow the host's viewport, and closes popups.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class FollowHostClickListener implements View.OnClickListener {
    final LiveBoardLayout layout;

    public FollowHostClickListener(LiveBoardLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        LiveBoardLayout.setBoardSyncPending(layout, true);
        LiveBoardLayout.getTetherButton(layout).setVisibility(View.GONE);
        LiveBoardLayout.getWorkspaceView(layout).setFollowTheHostsViewport(true);
        LiveBoardLayout.hidePopups(layout);
    }
}
