/*
 * Click handler that opens the live-board help page in an HTML activity titled with the help
 * string, then closes the layout's popups.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.HTMLActivity;
import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.R;
import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class LiveBoardHelpClickListener implements View.OnClickListener {
    final LiveBoardLayout layout;
    final LiveBoardActivity activity;

    public LiveBoardHelpClickListener(LiveBoardLayout layout, LiveBoardActivity activity) {
        this.layout = layout;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        LiveBoardActivity activity = this.activity;
        Logger.d("LiveBoardActivity", "showLiveBoardHelp");
        // The help URI is built with all three arguments null and converted to a string for the
        // HTML activity.
        HTMLActivity.start(activity, ViewerUrls.getHelpUri(null, null, null).toString(), activity.getString(R.string.help));
        LiveBoardLayout.hidePopups(layout);
    }
}
