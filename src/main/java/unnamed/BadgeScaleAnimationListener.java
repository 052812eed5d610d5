/*
 * Keeps the badge count text in step with a ValueAnimator by copying each animated value onto the
 * text view's horizontal and vertical scale.
 */
package unnamed;

import android.animation.ValueAnimator;

import com.norletor.kapp.liveboard.BadgedImageButton;

/**
 * Update the scale of the text view when the animator's value is updated.
 */
public final class BadgeScaleAnimationListener implements ValueAnimator.AnimatorUpdateListener {

    final BadgedImageButton.BadgeState owner;

    public BadgeScaleAnimationListener(final BadgedImageButton.BadgeState owner) {
        this.owner = owner;
    }

    @Override
    public final void onAnimationUpdate(final ValueAnimator animation) {
        // The animator must produce Float values or this cast fails. Applying one value to both
        // axes keeps the text's proportions, and 1.0 is normal size.
        final float scale = (Float) animation.getAnimatedValue();
        BadgedImageButton.getCountText(owner.button).setScaleX(scale);
        BadgedImageButton.getCountText(owner.button).setScaleY(scale);
    }

}
