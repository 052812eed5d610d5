/*
 * Leaves draw mode when clicked. It logs the draw-mode-active action with a false flag, then
 * switches the bottom bar back to live mode, with no enabled check first.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.R;
import com.norletor.kapp.liveboard.BottomBarLayout;

public final class DrawModeActiveClickListener implements View.OnClickListener {

    final BottomBarLayout layout;

    public DrawModeActiveClickListener(final BottomBarLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(final View v) {
        AnalyticsEventLogger.trackOrTimeEvent(
                layout.getContext(), R.string.action_draw_mode_active, false);
        layout.showLiveMode();
    }

}
