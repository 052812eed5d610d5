package com.norletor.enw.whiteboardlite;

public interface IViewportChangedEventListener {
    void onViewportPanZoomStart(Args args);

    void onViewportPanZoomEnd(Args args);

    interface Args {

        //
        // Public accessor for the viewport rectangle carried by
        // the ViewportChanged event.
        //
        android.graphics.RectF getViewportRect();

        //
        // Public accessor for the elapsed time carried by the
        // ViewportChanged event.
        //
        long getElapseTime();

        //
        //  Public accessor for the flag telling whether the
        //  ViewportChanged event should not be echoed.
        //
        boolean getDoNotEcho();
    }

}
