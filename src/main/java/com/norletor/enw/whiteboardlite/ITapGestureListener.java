/*
 * Tap callbacks: one for an annotation id, one reporting whether an annotation was hit.
 */
package com.norletor.enw.whiteboardlite;

public interface ITapGestureListener {
    void onSingleTapAnnotation(int id, float x, float y);

    void onSingleTapCanvas(int id, boolean hitAnnotation, float x, float y);
}
