/*
 * A frame layout that fades itself from opaque to transparent over one second, either 3 s after it
 * becomes visible when auto-dismiss is on, or right away when tapped. The animator's events go to
 * a FadingLayoutListener given this view, and the layout is made clickable so taps reach
 * performClick.
 */
package com.norletor.kapp.liveboard;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.FadingLayoutListener;

public class FadingLayout extends FrameLayout {

    private Animator fadeAnimator;
    private boolean autoDismiss;
    private int pendingVisibility = -1;

    public FadingLayout(Context context) {
        super(context);
        initAnimator();
    }

    public FadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimator();
    }

    public FadingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAnimator();
    }

    private void initAnimator() {
        fadeAnimator = ObjectAnimator.ofFloat(this, FadingLayout.ALPHA, 1.0f, 0.0f);
        fadeAnimator.setDuration(1000);
        fadeAnimator.addListener(new FadingLayoutListener(this));

        setClickable(true);
        autoDismiss = true;
    }

    /**
     * Fires for changes to this view or an ancestor; the animator is cancelled first so each
     * showing starts a fresh 3 s wait.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        fadeAnimator.cancel();
        if (visibility == VISIBLE && autoDismiss) {
            fadeAnimator.setStartDelay(3000);
            fadeAnimator.start();
        } else if (visibility == GONE) {
            fadeAnimator.cancel();
        }
    }

    /**
     * A tap during the start delay cancels the wait and fades at once; a tap during the fade is
     * ignored. The click always counts as handled.
     */
    @Override
    public boolean performClick() {
        if (!fadeAnimator.isRunning()) {
            fadeAnimator.cancel();
            fadeAnimator.setStartDelay(0);
            fadeAnimator.start();
            setPressed(true);
        }
        return true;
    }

    /**
     * Read only in onVisibilityChanged, so it applies the next time visibility changes.
     */
    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }
}
