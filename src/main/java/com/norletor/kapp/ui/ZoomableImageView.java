package com.norletor.kapp.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that, once zoomable, pinches to zoom and drags to pan its image.
 */
public class ZoomableImageView extends ImageView {

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector panDetector;
	private boolean zoomable;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
		panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				matrix.postTranslate(-distanceX, -distanceY);
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	public void setZoomable(boolean zoomable) {
		this.zoomable = zoomable;
		if (zoomable && getDrawable() != null) {
			// start from the image fitted into the view
			RectF image = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
			matrix.setRectToRect(image, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(matrix);
		} else {
			setScaleType(ScaleType.FIT_CENTER);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!zoomable) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		panDetector.onTouchEvent(event);
		return true;
	}
}
