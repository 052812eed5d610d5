/*
 * Disables the bottom bar's snapshot button while an animation runs, then re-enables it when the
 * animation ends, but only if the layout is synced.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class SnapshotEnableAnimListener extends AnimatorListenerAdapter {
    final LiveBoardLayout layout;

    public SnapshotEnableAnimListener(LiveBoardLayout layout) {
        super();
        this.layout = layout;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // The end callback also follows a cancel, so a cancelled animation still restores the
        // button state.
        LiveBoardLayout.getBottomBar(layout).setSnapshotEnabled(LiveBoardLayout.isSynced(layout));
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        LiveBoardLayout.getBottomBar(layout).setSnapshotEnabled(false);
    }
}
