/*
 * When the switch button is enabled, moves the bottom bar from live mode into drawing mode. It
 * logs the live-mode action, swaps the content bar for the tool radio group, preselects the
 * black-ink snapshot radio, asks for the gallery and logs the draw-mode action.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.R;
import com.norletor.kapp.liveboard.BottomBarLayout;

public final class LiveModeClickListener implements View.OnClickListener {

    final BottomBarLayout layout;

    public LiveModeClickListener(final BottomBarLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(final View v) {
        if (BottomBarLayout.getSwitchModeButton(layout).isEnabled()) {
            AnalyticsEventLogger.trackOrTimeEvent(layout.getContext(), R.string.action_live_mode_active, false);
            // Switch the bar over to the drawing tools.
            layout.contentBar.setVisibility(View.INVISIBLE);
            layout.radioGroup.setVisibility(View.VISIBLE);
            // Clearing first makes sure a checked-change event fires for the snapshot radio even
            // if it was already checked.
            layout.radioGroup.clearCheck();
            layout.snapshotRadio.setChecked(true);
            layout.listener.onGalleryRequested();
            AnalyticsEventLogger.trackOrTimeEvent(layout.getContext(), R.string.action_draw_mode_active, true);
        }
    }

}
