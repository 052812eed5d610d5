package com.norletor.enw.whiteboardlite;

public class PagePreviewLiteBridge
{
	@SuppressWarnings("unused") 
	long nativeHandle;
	static native void freeNativeHandle( long handle );
	
	// Dispose method to release the native handle safely before the object can be garbage collected.
	public final void release() {
		if( nativeHandle != 0 ) {
			freeNativeHandle( nativeHandle );
			nativeHandle = 0;
		}
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();
	}

}
