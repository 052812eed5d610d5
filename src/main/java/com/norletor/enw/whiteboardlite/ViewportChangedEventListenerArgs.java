/*
 * Value holder for a viewport change: the elapsed time, the viewport rectangle and a do-not-echo
 * flag, each returned as the constructor set it.
 */
package com.norletor.enw.whiteboardlite;

public class ViewportChangedEventListenerArgs implements IViewportChangedEventListener.Args {

    @Override
    public android.graphics.RectF getViewportRect() {   return _viewportRect;  }

    @Override
    public long getElapseTime() {  return _elapseTime; }

    @Override
    public boolean getDoNotEcho() {   return _doNotEcho;  }

    /**
     * Defaults the do-not-echo flag to false.
     */
    ViewportChangedEventListenerArgs (long elapseTime, android.graphics.RectF viewportRect) {
        _elapseTime = elapseTime;
        // The RectF is stored by reference, so later changes the caller makes to it show through
        // getViewportRect.
        _viewportRect = viewportRect;
        _doNotEcho = false;
    }
    ViewportChangedEventListenerArgs (long elapseTime, android.graphics.RectF viewportRect, boolean doNotEcho) {
        _elapseTime = elapseTime;
        _viewportRect = viewportRect;
        _doNotEcho = doNotEcho;
    }


    long       _elapseTime;
    android.graphics.RectF       _viewportRect;
    boolean      _doNotEcho;
}
