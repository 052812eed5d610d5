package com.norletor.kapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores IllegalArgumentExceptions thrown while handling
 * touch events and treats such events as handled.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent (MotionEvent event) {
		try {
			return super.onInterceptTouchEvent(event);
		} catch (IllegalArgumentException e) {
			// Ignored; the event counts as handled
		}
		return true;
	}

	@Override
	public boolean onTouchEvent (MotionEvent event) {
		try {
			return super.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
			// Ignored; the event counts as handled
		}
		return true;
	}
}
