/*
 * A bottom bar with two alternative rows, a radio group and a content bar, plus badged buttons for
 * snapshot, sharing, gallery and mode switching, and a status label lined up under the share
 * session button. Requests leave through the Listener interface, and setListener puts a default in
 * place when given null. Static accessors give helper classes the package fields and the
 * pending-layout flag. The view fields are read by nearly every method, so they must be set before
 * those methods run. positionStatusText moves the label by its left margin, or only sets
 * pendingLayout while a layout pass is running.
 */
package com.norletor.kapp.liveboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.norletor.kapp.R;
import com.norletor.kapp.workspace.SimpleWorkspaceView;

import unnamed.DefaultBottomBarListener;
import unnamed.ShareDisabledClickListener;
import unnamed.AnalyticsEventLogger;

public class BottomBarLayout extends RelativeLayout {

    /**
     * Callbacks through which the bar passes user requests to its owner.
     */
    public interface Listener {
        void onLiveModeRequested();
        void onSnapshotRequested();
        void onWorkspaceShown();
        void onWorkspaceHidden();
        void onGalleryRequested();
    }

    SimpleWorkspaceView workspace;
    public Listener listener;
    TextView statusText;
    public LinearLayout contentBar;

    public RadioGroup radioGroup;
    public RadioButton snapshotRadio;
    RadioButton sharingRadio, snapshotGalleryRadio, liveModeRadio;

    BadgedImageButton snapshotButton;
    BadgedImageButton shareButton;
    BadgedImageButton snapshotGalleryButton;
    BadgedImageButton switchModeButton;

    Button liveModeButton;
    Space snapshotSpacer, snapshotGallerySpacer, switchModeSpacer;

    private final float minScale = 1.0f;
    /**
     * Set when the label could not be moved because a layout pass was running; clearPendingLayout
     * resets it.
     */
    private boolean pendingLayout;
    private final float spacing = 20;

    public BottomBarLayout(Context context) {
        super(context);
    }

    public BottomBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static RadioButton getSharingRadio(BottomBarLayout layout) {
        return layout.sharingRadio;
    }

    /**
     * Passes the given value straight to the workspace's setToolStyle.
     */
    public static void selectWorkspacePage(BottomBarLayout layout, int style) {
        layout.workspace.setToolStyle(style);
    }

    /**
     * Always clears the flag and returns false, whatever value is passed.
     */
    public static boolean clearPendingLayout(BottomBarLayout layout, boolean value) {
        layout.pendingLayout = false;
        return false;
    }

    /**
     * Only asks the workspace to select its default tool.
     */
    public static void showWorkspace(BottomBarLayout layout) {
        layout.workspace.selectDefaultTool();
    }

    public static RadioButton getSnapshotRadio(BottomBarLayout layout) {
        return layout.snapshotRadio;
    }

    public static RadioButton getSnapshotGalleryRadio(BottomBarLayout layout) {
        return layout.snapshotGalleryRadio;
    }

    public static RadioButton getLiveModeRadio(BottomBarLayout layout) {
        return layout.liveModeRadio;
    }

    /**
     * Only calls the workspace's setToolWidth.
     */
    public static void hideWorkspace(BottomBarLayout layout) {
        layout.workspace.setToolWidth();
    }

    public static BadgedImageButton getSwitchModeButton(BottomBarLayout layout) {
        return layout.switchModeButton;
    }

    public static BadgedImageButton getShareButton(BottomBarLayout layout) {
        return layout.shareButton;
    }

    public static Listener getListener(BottomBarLayout layout) {
        return layout.listener;
    }

    public static BadgedImageButton getSnapshotButton(BottomBarLayout layout) {
        return layout.snapshotButton;
    }

    public static BadgedImageButton getSnapshotGalleryButton(BottomBarLayout layout) {
        return layout.snapshotGalleryButton;
    }

    public static boolean isPendingLayout(BottomBarLayout layout) {
        return layout.pendingLayout;
    }

    /**
     * Text must not be null because isEmpty is called on it; empty text makes the label GONE so it
     * takes no space, and the label is then moved again.
     */
    public void setStatusText(String text) {
        statusText.setText(text);
        statusText.setVisibility(text.isEmpty() ? GONE : VISIBLE);

        positionStatusText();
    }

    public void setSessionSharingCount(int count) {
        shareButton.setBadgeCount(count);
    }

    /**
     * A background that is not a GradientDrawable throws ClassCastException on the cast; a null
     * background is skipped.
     */
    public void setSessionSharingBackgroundColor(int color) {
        Drawable buttonBackground = shareButton.getBackground();
        if (buttonBackground != null)
            ((GradientDrawable)buttonBackground).setColor(color);
    }

    public void setSnapshotGalleryCount(int count) {
        snapshotGalleryButton.setBadgeCount(count);
    }

    public void setSwitchModeEnabled(boolean value) {
        switchModeButton.setEnabled(value);
    }

    public void setSnapshotEnabled(boolean value) {
        snapshotButton.setEnabled(value);
    }

    public void setSnapshotGalleryEnabled(boolean value) {
        snapshotGalleryButton.setEnabled(value);
    }

    public void setShareEnabled(boolean value) {
        shareButton.setEnabled(value);
    }

    /**
     * Switch mode, snapshot and gallery always follow enabled; sharing follows it only when the
     * flag is false.
     */
    public final void setControlsEnabled(boolean enabled, boolean disableShareAsFirmwareVersionOutOfDate) {
        setSwitchModeEnabled(enabled);
        setSnapshotEnabled(enabled);
        setSnapshotGalleryEnabled(enabled);

        // Sharing stays disabled; its clicks go to a dedicated handler instead
        if(disableShareAsFirmwareVersionOutOfDate){
            setShareEnabled(false);
            shareButton.setOnClickListener(new ShareDisabledClickListener(this));
        } else {
            // This branch does not replace a click listener installed by an earlier call with the
            // flag set.
            setShareEnabled(enabled);
        }
    }

    /**
     * The radio group goes INVISIBLE, so it keeps its space, while the content bar appears; the
     * workspace is reset and the listener is told, so a listener must have been set first.
     */
    public final void showLiveMode() {
        radioGroup.setVisibility(View.INVISIBLE);
        contentBar.setVisibility(View.VISIBLE);

        workspace.selectDefaultTool();

        listener.onLiveModeRequested();
        AnalyticsEventLogger.trackOrTimeEvent(getContext(), R.string.action_live_mode_active, true);
    }

    public final void setSnapshotVisible(boolean value) {
        snapshotSpacer.setVisibility(value ? VISIBLE : GONE);
        snapshotButton.setVisibility(value ? VISIBLE : GONE);
    }

    public final void setSwitchModeVisible(boolean value) {
        switchModeSpacer.setVisibility(value ? VISIBLE : GONE);
        switchModeButton.setVisibility(value ? VISIBLE : GONE);
    }

    /**
     * Uses the radio group's visibility as the bar's state, so after showLiveMode this returns
     * false.
     */
    public final boolean isBarVisible() {
        return radioGroup.getVisibility() == VISIBLE;
    }

    /**
     * Runs on every layout; while the hierarchy reports a layout in progress, positionStatusText
     * only records pendingLayout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        positionStatusText();
    }

    /**
     * Both rows get the color too, so they match the bar whichever row is showing.
     */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);

        radioGroup.setBackgroundColor(color);
        contentBar.setBackgroundColor(color);
    }

    /**
     * After this call the listener is never null, because null is replaced by a default built with
     * this bar.
     */
    public void setListener(Listener newListener) {
        if(null != newListener){
            this.listener = newListener;
        }
        else {
            this.listener = new DefaultBottomBarListener(this);
        }
    }

    /**
     * Does nothing while the label is hidden.
     */
    public final void positionStatusText() {
        if (statusText.getVisibility() == VISIBLE) {
            // The share session button must exist in this bar; if it is not found,
            // getLocationInWindow fails on null.
            View shareSessionButton = findViewById(R.id.live_board_share_session_button);
            // Moving the label calls requestLayout, which is deferred here while layout is already
            // running.
            if (statusText.isInLayout()) {
                // A layout pass is running; remember to reposition later
                pendingLayout = true;
            } else {
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)statusText.getLayoutParams();
                int[] barLocation = new int[2];
                int[] buttonLocation = new int[2];

                getLocationInWindow(barLocation);
                shareSessionButton.getLocationInWindow(buttonLocation);

                // The margin is the button's x minus the bar's x in window space: bar at 40 and
                // button at 300 give 260, so the label starts under the button.
                layoutParams.leftMargin = buttonLocation[0] - barLocation[0];

                // A new margin takes effect only after another layout.
                statusText.requestLayout();
            }
        }
    }

}
