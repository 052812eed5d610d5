/*
 * Click handler that passes false to the layout's static remote status popup update, leaving all
 * the work to the layout.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class ConcealClickListener implements View.OnClickListener {
    final LiveBoardLayout layout;

    public ConcealClickListener(LiveBoardLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        LiveBoardLayout.updateRemoteStatusPopupStatic(layout, false);
    }
}
