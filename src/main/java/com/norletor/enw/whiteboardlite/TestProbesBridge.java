package com.norletor.enw.whiteboardlite;

import unnamed.Resettable;

class TestProbesBridge implements Resettable
{
	long nativeHandle = 0 ;
	private static native void freeNativeHandle( long handle );
	// Dispose method to release the native handle safely before the object can be garbage collected.
	public final void release() {
		if( nativeHandle != 0 ) {
			freeNativeHandle( nativeHandle );
		}
		nativeHandle = 0;
	}
	private native void Initialize( long handle );
    // Reset
	@Override
	public final void reset() { Initialize( nativeHandle ); }
	
	// Get or initialize native value
	public TestProbesBridge( long workspaceHandle ) {
		nativeHandle = workspaceHandle;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();
	}

}
