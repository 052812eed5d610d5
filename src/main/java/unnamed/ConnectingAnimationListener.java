/*
 * Makes the connecting screen's help panel visible as soon as the attached animation starts. The
 * panel is therefore already shown for the whole animation instead of appearing only at its end.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.norletor.kapp.liveboard.ConnectingLayout;

/**
 * Update the help panel visibility when the animation starts.
 */
public final class ConnectingAnimationListener extends AnimatorListenerAdapter {

    final ConnectingLayout layout;

    public ConnectingAnimationListener(final ConnectingLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onAnimationStart(final Animator animation) {
        layout.helpPanel.setVisibility(View.VISIBLE);
    }

}
