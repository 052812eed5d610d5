/*
 * Callback passed to the activity's share flow that turns export back on for the listener's layout
 * when run.
 */
package unnamed;

import com.norletor.kapp.liveboard.LiveBoardLayout;

final class HideLayoutRunnable implements Runnable {
    final HideLayoutClickListener parent;

    HideLayoutRunnable(HideLayoutClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        LiveBoardLayout.setExportEnabled(this.parent.layout, true);
    }
}
