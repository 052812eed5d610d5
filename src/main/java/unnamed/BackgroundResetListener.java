/*
 * Animator callback that paints the given view's background at animation start. The end callback
 * only defers to the base adapter, so the color stays after the animation finishes.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class BackgroundResetListener extends AnimatorListenerAdapter {
    final LiveBoardLayout layout;
    final View view;

    public BackgroundResetListener(LiveBoardLayout layout, View view) {
        super();
        this.layout = layout;
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        // -1 is the ARGB int 0xFFFFFFFF, opaque white.
        this.view.setBackgroundColor(-1);
    }
}
