/*
 * An overlay shown while the board is connecting, or while a guest joins a shared session. It
 * pulses a circle's alpha without end and, after a delay, runs a fade animation on a help panel,
 * and it wires the cancel button and help link to their own listeners. onPresentationInfo shows or
 * hides it from each presenter update, then hands the update to the parent ConnectionLayout.
 */
package com.norletor.kapp.liveboard;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.R;

import unnamed.ConnectingAnimationListener;
import unnamed.CancelConnectingClickListener;
import unnamed.ConnectingHelpClickListener;
import unnamed.SessionPresenter;

public class ConnectingLayout extends ConnectionLayout {

    private final String TAG = ConnectingLayout.class.getSimpleName();

    View circleView;
    ObjectAnimator circleAnimator;
    TextView labelText;
    View cancelButton;

    public View helpPanel;
    ObjectAnimator helpAnimator;
    View helpLink;

    /**
     * Uses the same activity for both roles and the shared SessionPresenter instance.
     */
    public ConnectingLayout(LiveBoardActivity activity) {
        this(activity, activity, SessionPresenter.getInstance());
    }

    private ConnectingLayout(Activity activity, LiveBoardActivity liveBoardActivity, SessionPresenter connection) {
        super(activity, liveBoardActivity, connection);

        inflate(activity, R.layout.live_board_connecting, this);

        circleView = findViewById(R.id.connecting_pane_circle);
        // Reversing with infinite repeat makes the alpha swing 0.3 to 1 and back, one full swing
        // per 2 s, until cancelled.
        circleAnimator = ObjectAnimator.ofFloat(circleView, ALPHA, 0.3f, 1.0f);
        circleAnimator.setDuration(1000);
        circleAnimator.setRepeatMode(ValueAnimator.REVERSE);
        circleAnimator.setRepeatCount(ValueAnimator.INFINITE);

        labelText = (TextView)findViewById(R.id.connecting_pane_label);

        cancelButton = findViewById(R.id.connecting_pane_cancel);
        cancelButton.setOnClickListener(new CancelConnectingClickListener(this));

        helpPanel = findViewById(R.id.connecting_pane_help_panel);
        helpPanel.setVisibility(GONE);
        // Runs the panel's alpha from 0 to 1 over 500 ms after a 4000 ms delay; the panel itself
        // starts out GONE.
        helpAnimator = ObjectAnimator.ofFloat(helpPanel, ALPHA, 0.0f, 1);
        helpAnimator.setStartDelay(4000);
        helpAnimator.setDuration(500);
        helpAnimator.addListener(new ConnectingAnimationListener(this));

        helpLink = findViewById(R.id.connecting_pane_help_link);
        helpLink.setOnClickListener(new ConnectingHelpClickListener(this, liveBoardActivity));
    }

    public static String getLogTag(ConnectingLayout layout) {
        return layout.TAG;
    }

    /**
     * A disconnect is only sent while the overlay is shown.
     */
    @Override
    public final void requestDisconnect() {
        if (getVisibility() == VISIBLE)
            connection.disconnect(true);
    }

    @Override
    public final void onPresentationInfo(SessionPresenter.PresentationInfo newState) {
        // Shown for any board connection, but a shared-session connection counts only when this
        // side is not the host. The isStarted check keeps repeated updates from restarting either
        // animation.
        if ((newState.boardConnecting) || (!newState.isHost && newState.sharedSessionConnecting)) {
            if (!circleAnimator.isStarted()) {
                setVisibility(VISIBLE);
                circleAnimator.start();
                helpAnimator.start();
            }
        }
        else if (getVisibility() == VISIBLE) {
            circleAnimator.cancel();
            helpAnimator.cancel();
            setVisibility(GONE);
        }

        super.onPresentationInfo(newState);

        // The label is updated on every call, even while hidden: "connecting" for the board,
        // otherwise "joining".
        labelText.setText(newState.boardConnecting ? R.string.connecting : R.string.joining);
    }
}
