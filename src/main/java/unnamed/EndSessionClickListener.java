/*
 * Click handler that dismisses the layout and asks it to disconnect, using the layout's static
 * helper; the clicked view is ignored.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class EndSessionClickListener implements View.OnClickListener {
    final LiveBoardLayout layout;

    public EndSessionClickListener(LiveBoardLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        LiveBoardLayout.dismissAndRequestDisconnect(layout);
    }
}
