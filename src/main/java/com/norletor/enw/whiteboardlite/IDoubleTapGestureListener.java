package com.norletor.enw.whiteboardlite;

public interface IDoubleTapGestureListener {
}
