package com.norletor.enw.whiteboardlite;

import unnamed.Tool;

public class LocalInkCapturerBridge implements Tool
{
	@SuppressWarnings("unused") 
	long nativeHandle = 0;
	static native long createNativeHandle( long workspaceHandle );
	static native void freeNativeHandle( long handle );
	
	// Dispose method to release the native handle safely before the object can be garbage collected.
	public final void release() {
		// Zero marks a freed or absent handle; clearing it inside the branch keeps repeated
		// release calls from freeing twice.
		if( nativeHandle != 0 ) {
			freeNativeHandle( nativeHandle );
			nativeHandle = 0;
		}
	}
	
	// Get or initialize native value
	public LocalInkCapturerBridge( long workspaceHandle ) {
		// This object owns the created handle and must free it through release.
		nativeHandle = createNativeHandle( workspaceHandle );
	}

    // ConvertStroke
	static native void convertPendingInkStrokes( long handle );
	@Override
	public final void activate( ) { convertPendingInkStrokes( nativeHandle ); }

    // active
	static native void enableCapture( long handle, boolean flag );
	@Override
	public final void setActive( boolean p0 ) { enableCapture( nativeHandle, p0 ); }

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();
	}

}
