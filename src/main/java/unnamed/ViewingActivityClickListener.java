/*
 * Click handler that opens the layout's overflow popup, first matching the export option to the
 * activity's permission.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.ViewingActivity;
import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class ViewingActivityClickListener implements View.OnClickListener {
    final LiveBoardLayout layout;

    public ViewingActivityClickListener(LiveBoardLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        // Export is updated only when the layout is hosted by a ViewingActivity and is synced;
        // otherwise the earlier value stays.
        if ((layout.getContext() instanceof ViewingActivity) && LiveBoardLayout.isSynced(layout)) {
            LiveBoardLayout.setExportEnabled(layout, ((ViewingActivity) layout.getContext()).exportAllowed);
        }
        LiveBoardLayout.showOverflowPopup(layout);
    }
}
