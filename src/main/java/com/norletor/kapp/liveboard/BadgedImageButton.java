/*
 * A compound view that inflates an image button with a count label on top, shows a capped count in
 * that label and restarts a short animation each time the count changes. Every constructor goes
 * through initialize, which reads the optional XML attributes, sets the starting count, cap and
 * visibility, and builds the animator whose frames go to a listener given this view's BadgeState.
 * Click listeners are stored here and attached to the inner image button through a forwarder
 * object. Static accessors let those helper classes read the label and the stored listener.
 */
package com.norletor.kapp.liveboard;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norletor.kapp.R;

import unnamed.BadgeButtonClickForwarder;
import unnamed.BadgeScaleAnimationListener;

public class BadgedImageButton extends RelativeLayout {

    private ImageButton imageButton;

    private TextView countText;

    /**
     * Cap used when no attribute sets one; with it a count of 150 is shown as "99+".
     */
    private final int defaultMaxBadgeCount = 99;

    private boolean showBadgeIfZero;

    private int maxBadgeCount;

    private int badgeCount;

    private ValueAnimator pulseAnimator;

    private BadgeState state;

    /**
     * Listener that clicks on the inner image button are forwarded to.
     */
    private OnClickListener clickListener;

    /**
     * Holds a reference to the button that created it, so code that is given only the state can
     * reach that button.
     */
    public final class BadgeState {
        public final BadgedImageButton button = BadgedImageButton.this;
    }

    public BadgedImageButton(Context context) {
        super(context);
        this.initialize(null, new BadgeState());
    }

    public BadgedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize(attrs, new BadgeState());
    }

    public BadgedImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initialize(attrs, new BadgeState());
    }

    /**
     * The state's button field points to whichever button built it, not always to this new
     * instance.
     */
    public BadgedImageButton(Context context, BadgeState state) {
        super(context);
        this.initialize(null, state);
    }

    /**
     * Lets helper classes outside this class reach the label.
     */
    public static TextView getCountText(BadgedImageButton button) {
        return button.countText;
    }

    public static OnClickListener getClickListener(BadgedImageButton button) {
        return button.clickListener;
    }

    private void initialize(AttributeSet attrs, BadgeState state) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.image_button_badged, this);

        imageButton = (ImageButton)layout.findViewById(R.id.image_button_badged_image);
        countText = (TextView)layout.findViewById(R.id.image_button_badged_text);
        this.showBadgeIfZero = false;
        this.maxBadgeCount = this.defaultMaxBadgeCount;
        this.badgeCount = 0;
        if (attrs != null){
            TypedArray typedAttrArray =getContext().obtainStyledAttributes(attrs, R.styleable.BadgedImageButton);
            // Attribute indices follow R.styleable.BadgedImageButton: 1 is the content
            // description, 0 the image, 2 the cap, 3 the show-when-zero flag.
            if (typedAttrArray.hasValue(1)){
                String contentDescription = typedAttrArray.getString(1);
                imageButton.setContentDescription(contentDescription);
            }

            if (typedAttrArray.hasValue(0)){
                Drawable src = typedAttrArray.getDrawable(0);
                imageButton.setImageDrawable(src);
            }

            // Attributes that are absent leave the defaults set just above.
            this.maxBadgeCount = typedAttrArray.getInteger(2, this.defaultMaxBadgeCount);
            this.showBadgeIfZero = typedAttrArray.getBoolean(3, false);

            // Must come after the last read, because the array goes back to the shared pool.
            typedAttrArray.recycle();
        }
        this.state = state;
        final BadgeState currentState = this.state;

        // Runs one value from 1.2 down to 1 over 1000 ms and gives each frame to the update
        // listener.
        ValueAnimator decelerateAnimator = ValueAnimator.ofFloat(1.2f, 1f);
        decelerateAnimator.setDuration(1000);
        decelerateAnimator.addUpdateListener(new BadgeScaleAnimationListener(currentState));

        this.pulseAnimator = decelerateAnimator;

        // Hidden until a count is set, unless a zero badge is wanted
        this.countText.setVisibility(this.showBadgeIfZero ? VISIBLE : INVISIBLE);
    }

    /**
     * Does nothing when the count is unchanged, so repeated equal updates don't restart the
     * animation. Example with cap 99: 150 shows "99+", 5 shows "5", and 0 without the zero flag
     * sets "0" and hides the label.
     */
    public void setBadgeCount(int count) {
        if (this.badgeCount != count)
        {
            this.badgeCount = count;
            // Every real change re-enables the inner button, whatever was set on it before.
            this.imageButton.setEnabled(true);

            if (this.badgeCount != 0 || this.showBadgeIfZero)
            {
                if(this.badgeCount > this.maxBadgeCount)
                    this.countText.setText(Integer.toString(this.maxBadgeCount) + "+");
                else
                    this.countText.setText(Integer.toString(count));
                this.countText.setVisibility(VISIBLE);

                // Cancelling first makes a running animation start over from 1.2 rather than being
                // ignored.
                this.pulseAnimator.cancel();
                this.pulseAnimator.start();
            }
            else if (this.badgeCount == 0)
            {
                this.countText.setText("0");
                this.countText.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Affects only later count changes; the text already shown is not redrawn.
     */
    public void setMaxBadgeCount(int count) {
        this.maxBadgeCount = count;
    }

    /**
     * Read only inside setBadgeCount, so it applies from the next count change onward.
     */
    public void setShowBadgeIfCountIsZero(boolean show) {
        this.showBadgeIfZero = show;
    }

    /**
     * Each call builds a new forwarder around this view; the forwarder can read the listener
     * through getClickListener.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
        this.imageButton.setOnClickListener(new BadgeButtonClickForwarder(this));
    }
}
