/*
 * Listener with one no-argument method, onDrawCanvas, returning nothing.
 */
package com.norletor.enw.whiteboardlite;

public interface IDrawCanvasListener {
    void onDrawCanvas();
}
