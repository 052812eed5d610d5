/*
 * Click handler that forwards the tap to the layout's board status popup by calling performClick,
 * so that view's own click listener runs.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class ForwardClickListener implements View.OnClickListener {
    final LiveBoardLayout layout;

    public ForwardClickListener(LiveBoardLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        LiveBoardLayout.getBoardStatusPopup(layout).performClick();
    }
}
