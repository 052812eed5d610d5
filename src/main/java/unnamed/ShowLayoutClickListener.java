/*
 * Click handler that starts an export through the activity and closes the layout's popups.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class ShowLayoutClickListener implements View.OnClickListener {
    final LiveBoardLayout layout;
    final LiveBoardActivity activity;

    public ShowLayoutClickListener(LiveBoardLayout layout, LiveBoardActivity activity) {
        this.layout = layout;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The activity receives a callback that re-enables export on the layout; when it runs is
        // up to startExport.
        activity.startExport(new ShowLayoutRunnable(this));
        LiveBoardLayout.hidePopups(layout);
    }
}
