package com.norletor.kapp.liveboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Queries all its children and resizes itself horizontally to be just large
 * enough for the widest child but no larger.
 * 
 */
public class WrapWidthLinearLayout extends LinearLayout {

    public WrapWidthLinearLayout(Context context) {
        super(context);
    }

    public WrapWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapWidthLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int max_width = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Measure the child as if it had no width restrictions
            child.measure(MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
            max_width = Math.max(max_width, child.getMeasuredWidth());
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(getPaddingLeft() + max_width + getPaddingRight(),
                MeasureSpec.EXACTLY), heightMeasureSpec);
    }
}
