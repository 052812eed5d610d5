/*
 * Callback receiving the x and y position of a double tap.
 */
package com.norletor.enw.whiteboardlite;

public interface IDoubleTapGestureListener {
    void onDoubleTap(float x, float y);
}
