package com.norletor.kapp.ui.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.norletor.kapp.R;

import unnamed.SwipeGestureDetector;
import unnamed.SwipeListener;
import unnamed.SwipeRunnable;

/**
 * A library row that drags sideways: to the right it uncovers the continue button beneath it,
 * to the left it is dismissed (the session is deleted). Taps and long presses go to the list.
 */
public class DraggableSessionListItem extends FrameLayout {

    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_OPEN = 2;

    public SwipeGestureDetector gestureDetector;
    private SwipeListener listener;
    private boolean swipeEnabled;
    private int position;
    private boolean dragging;
    private boolean animating;
    private boolean cancelled;
    private boolean ownTouch;
    private float dragStart;
    private float flingVelocity;

    public DraggableSessionListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void setItemPosition(int position) {
        this.position = position;
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void resetSwipe(boolean animate) {
        cancelled = true;
        dragging = false;
        if (animate) {
            animate().translationX(0);
        } else {
            setTranslationX(0);
        }
        listener.onSwipeStateChanged(STATE_IDLE);
    }

    private int revealWidth() {
        return ((View) getParent()).findViewById(R.id.library_list_item_left_continue).getWidth();
    }

    private AbsListView listView() {
        return (AbsListView) getParent().getParent();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean swiping = swipeEnabled && gestureDetector != null && !animating;
        if (swiping) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                ownTouch = false;
                flingVelocity = 0;
                dragStart = getTranslationX();
            }
            gestureDetector.onTouchEvent(event);
        }
        boolean handled = super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (swiping && dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            settle();
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || gestureDetector == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ownTouch = true;
        }
        return true;
    }

    private void settle() {
        float x = getTranslationX();
        if (x < 0 && (x < -getWidth() / 3f || flingVelocity < 0)) {
            cancelled = false;
            animating = true;
            listener.onSwipeStateChanged(STATE_IDLE);
            animate().translationX(-getWidth()).withEndAction(new SwipeRunnable(this));
        } else if (x > revealWidth() / 2f) {
            animate().translationX(revealWidth());
            listener.onSwipeStateChanged(STATE_OPEN);
            listener.onSwipeAction(this, position);
        } else {
            resetSwipe(true);
        }
    }

    public static void setAnimating(DraggableSessionListItem item, boolean animating) {
        item.animating = animating;
    }

    public static boolean isCancelled(DraggableSessionListItem item) {
        return item.cancelled;
    }

    public static SwipeListener getSwipeListener(DraggableSessionListItem item) {
        return item.listener;
    }

    public static int getPosition(DraggableSessionListItem item) {
        return item.position;
    }

    /** Taps and long presses on the row itself go to the list; sideways drags move the row. */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (!ownTouch) {
                return false;
            }
            if (getTranslationX() != 0) {
                resetSwipe(true);
            } else {
                listView().performItemClick((View) getParent(), position, position);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            AdapterView.OnItemLongClickListener longClickListener = listView().getOnItemLongClickListener();
            if (ownTouch && !dragging && longClickListener != null) {
                longClickListener.onItemLongClick(listView(), (View) getParent(), position, position);
            }
        }

        @Override
        public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
            float dx = move.getRawX() - down.getRawX();
            if (!dragging) {
                if (Math.abs(dx) <= Math.abs(move.getRawY() - down.getRawY())) {
                    return false;
                }
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                listener.onSwipeStateChanged(STATE_DRAGGING);
            }
            setTranslationX(Math.min(dragStart + dx, revealWidth()));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
            flingVelocity = velocityX;
            return true;
        }
    }
}
