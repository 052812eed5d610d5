/*
 * Shows a view as an opaque black overlay at animation start and removes it from the layout when
 * the animation ends.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.norletor.kapp.liveboard.LiveBoardLayout;

public final class ViewFadeOutListener extends AnimatorListenerAdapter {
    final LiveBoardLayout layout;
    final View view;

    public ViewFadeOutListener(LiveBoardLayout layout, View view) {
        super();
        this.layout = layout;
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // The end callback also follows a cancel, so a cancelled animation hides the view too.
        this.view.setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        this.view.setVisibility(View.VISIBLE);
        // -16777216 is the ARGB int 0xFF000000, opaque black; alpha 1 undoes any earlier fade.
        this.view.setBackgroundColor(-16777216);
        this.view.setAlpha(1);
    }
}
