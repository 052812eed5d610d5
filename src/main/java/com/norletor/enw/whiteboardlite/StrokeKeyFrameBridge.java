/*
 * Holds a key-frame handle taken from StrokeHistoryBridge.getInkStream and frees it on
 * finalization; openInk asks native code for its strokes and wraps them.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.smartgraphictypes.ConstStrokeTrajectoryListBridge;

import unnamed.InkStreamSource;
import unnamed.InkStroke;

class StrokeKeyFrameBridge implements InkStreamSource
{
	@SuppressWarnings("unused") 
	long nativeHandle = 0;
	static native long getStrokes(long workspaceHandle );
	static native void freeNativeHandle( long handle );
	
	public StrokeKeyFrameBridge(long workspaceHandle) {
		nativeHandle = workspaceHandle;
	}

	@Override
	public final InkStroke openInk() {
		// Builds a new wrapper on every call rather than caching one.
		return new ConstStrokeTrajectoryListBridge( getStrokes(nativeHandle) );
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		if( nativeHandle != 0  ) {
			freeNativeHandle( nativeHandle );
			nativeHandle = 0;
		}
	}

}
