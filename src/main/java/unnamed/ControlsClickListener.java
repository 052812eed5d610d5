/*
 * Click handler that only hides the live-board layout's popups; the clicked view is ignored.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class ControlsClickListener implements View.OnClickListener {
    final LiveBoardLayout layout;

    public ControlsClickListener(LiveBoardLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        LiveBoardLayout.hidePopups(layout);
    }
}
