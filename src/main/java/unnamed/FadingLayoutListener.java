/*
 * Hides a fading layout when its fade animation completes, and tracks cancellation so that an
 * interrupted fade leaves the layout visible.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.norletor.kapp.liveboard.FadingLayout;

public final class FadingLayoutListener extends AnimatorListenerAdapter {
    public FadingLayoutListener(FadingLayout layout) {
        super();
        this.layout = layout;
    }

    final FadingLayout layout;
    boolean cancelled;

    @Override
    public final void onAnimationCancel(Animator animator) {
        super.onAnimationCancel(animator);
        this.cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // A cancel is followed by an end callback, so the flag skips hiding; alpha is reset to 1
        // so the next show starts opaque.
        if (!this.cancelled) {
            this.layout.setVisibility(View.GONE);
            this.layout.setAlpha(1);
        }
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        // Reset on each start because the same listener can serve several runs.
        this.cancelled = false;
    }
}
