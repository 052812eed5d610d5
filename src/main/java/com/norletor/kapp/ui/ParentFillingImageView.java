/*
 * Measures the image to fill the height offered by its parent at the drawable's aspect ratio, then
 * scales both sides down when that width would exceed the width offered.
 */
package com.norletor.kapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import unnamed.Logger;

/**
 * An ImageView that takes the full available height while keeping the aspect ratio
 * of its drawable, shrinking to fit when the resulting width exceeds the available width.
 */
public class ParentFillingImageView extends ImageView {

	private static final String logTag = ParentFillingImageView.class.getSimpleName();

	public ParentFillingImageView(Context context) {
		super(context);
	}

	public ParentFillingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The padding is read only to log it and plays no part in measuring.
		int left = getPaddingLeft();
		int right = getPaddingRight();
		int bottom = getPaddingBottom();
		int top = getPaddingTop();

		Logger.debug(logTag, "Padding: %d, %d, %d, %d", left, top, right, bottom);
	}

	public ParentFillingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getDrawable() == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// Only the sizes of the measure specs are used, whatever their modes.
			int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
			int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

			float aspect = (float) getDrawable().getIntrinsicWidth() / (float) getDrawable().getIntrinsicHeight();
			int calcWidth    = (int) (maxHeight * aspect);

			Logger.debug(logTag, "Calculated size: %d, %d", calcWidth, maxHeight);

			// Example: a 300 by 200 drawable has aspect 1.5, so 400 of offered height gives a
			// width of 600. If only 480 is offered, the height becomes 400 * 480 / 600 = 320 and
			// the width 480.
			if (calcWidth > maxWidth) {
				int calcHeight = maxHeight * maxWidth / calcWidth;
				calcWidth = maxWidth;
				maxHeight = calcHeight;
				Logger.debug(logTag, "Updated size: %d, %d", maxWidth, calcHeight);
			}

			setMeasuredDimension(calcWidth, maxHeight);
		}
	}
}
