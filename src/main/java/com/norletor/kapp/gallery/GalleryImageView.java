/*
 * An ImageView that stays square per column, with its height equal to its base measured width and
 * its width multiplied by a caller-set column span.
 */
package com.norletor.kapp.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GalleryImageView extends ImageView {

    private int colSpan = 1;

    public GalleryImageView(Context context) {
        super(context);
    }

    public GalleryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height uses the width from before scaling, so a base width of 100 with colSpan 2
        // gives 200 by 100.
        setMeasuredDimension(colSpan * getMeasuredWidth(), getMeasuredWidth());
    }

    /**
     * No new layout is requested here, so the span applies at the next measure pass.
     */
    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

}
