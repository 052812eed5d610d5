/*
 * Click handler that starts a share through the activity and closes the layout's popups.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class HideLayoutClickListener implements View.OnClickListener {
    final LiveBoardLayout layout;
    final LiveBoardActivity activity;

    public HideLayoutClickListener(LiveBoardLayout layout, LiveBoardActivity activity) {
        this.layout = layout;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The activity receives a callback that re-enables export on the layout; when it runs is
        // up to startShare.
        activity.startShare(new HideLayoutRunnable(this));
        LiveBoardLayout.hidePopups(layout);
    }
}
