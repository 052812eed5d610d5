/*
 * Click handler that passes the tap to the layout's static sharing-request handler; the clicked
 * view is not used.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class ToggleClickListener implements View.OnClickListener {
    final LiveBoardLayout layout;

    public ToggleClickListener(LiveBoardLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        LiveBoardLayout.onSharingRequestedStatic(layout);
    }
}
