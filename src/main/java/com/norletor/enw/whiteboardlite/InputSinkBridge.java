/*
 * Sends touch events from the DrawListener interface to a native object created from a workspace
 * handle. onTouchStart, onTouchMove and onTouchEnd each call their own native contact function
 * with the stored handle. release or finalization frees the handle once.
 */
package com.norletor.enw.whiteboardlite;

import unnamed.DrawListener;

class InputSinkBridge implements DrawListener
{
	@SuppressWarnings("unused") 
	long nativeHandle = 0;
	private static native long createNativeHandle( long workspaceHandle );
	private static native void freeNativeHandle( long handle );
	// Dispose method to release the native handle safely before the object can be garbage collected.
	public final void release() {
		// Resetting to 0 after freeing keeps finalize from freeing a handle that release already
		// freed.
		if( nativeHandle != 0 ) {
			freeNativeHandle( nativeHandle );
		}
		nativeHandle = 0;
	}
	
	// Get or initialize native value
	public InputSinkBridge( long workspaceHandle ) {
		nativeHandle = createNativeHandle( workspaceHandle );
	}


	private static native void beginHandleContact( long handle );
	@Override
	public final void onTouchStart( ) { beginHandleContact( nativeHandle); }

	private static native void handleContact( long handle, int seq, int phase, int toolType, float x, float y, long timestamp, float pinchDistance );
	/**
	 * Every touch field is passed through unchanged, in the same order, to the native contact
	 * call.
	 */
	@Override
	public final void onTouchMove( int sequenceNumber, int touchPhase, int touchToolType, float screenX, float screenY, long hardwareTimestamp, float pinchDistance ) {
		handleContact( nativeHandle, sequenceNumber, touchPhase, touchToolType, screenX, screenY, hardwareTimestamp, pinchDistance); 
	}

	private static native void endHandleContact( long handle );
	@Override
	public final void onTouchEnd( ) { endHandleContact( nativeHandle ); }

	
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();
	}

}
