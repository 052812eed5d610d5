/*
 * Callback passed to the activity's export flow that turns export back on for the listener's
 * layout when run.
 */
package unnamed;

import com.norletor.kapp.liveboard.LiveBoardLayout;

final class ShowLayoutRunnable implements Runnable {
    final ShowLayoutClickListener parent;

    ShowLayoutRunnable(ShowLayoutClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        LiveBoardLayout.setExportEnabled(this.parent.layout, true);
    }
}
