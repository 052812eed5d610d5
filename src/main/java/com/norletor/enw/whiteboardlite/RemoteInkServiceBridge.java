/*
 * Implements InputHost over a native object made from a workspace handle. The stroke injector and
 * ink capturer are created lazily from this object's own handle and cached. Every call therefore
 * returns the same instance, which callers that cast it and read its nativeHandle depend on.
 * dispose releases the cached children first and the native object last, and finalize calls it.
 */
package com.norletor.enw.whiteboardlite;

import unnamed.InkSink;
import unnamed.InputHost;
import unnamed.Tool;

class RemoteInkServiceBridge implements InputHost
{
	@SuppressWarnings("unused") 
	long nativeHandle = 0;
	static native long createNativeHandle( long workspaceHandle );
	static native void freeNativeHandle( long handle );
	
	StrokeInjectorBridge injector;
	LocalInkCapturerBridge capturer;
	StrokeBulkLoaderBridge bulkLoader;
	
	// Get or initialize native value
	public RemoteInkServiceBridge( long workspaceHandle ) {
		nativeHandle = createNativeHandle( workspaceHandle );
	}


	// getStrokeInjector
	@Override
	public final InkSink getInkController() { 
		// Created on first use; later calls reuse it until dispose sets it back to null.
		if( injector == null ) injector = new StrokeInjectorBridge( nativeHandle );
		return injector; 
	}
	
	// getLocalInkCapture
	@Override
	public final Tool getTool() { 
		if( capturer == null ) capturer = new LocalInkCapturerBridge( nativeHandle );
		return capturer; 
	}

	@Override
	public final void setTimestampProvider2(ITimestampProvider p0) {
		// Hands the Java provider object itself to native code along with this handle.
		setTimestampProvider(nativeHandle, p0);
	}

	static native void setTimestampProvider( long handle, ITimestampProvider provider);


	// clear()
    static native void clear( long handle );
	@Override
	public final void start() { 
		clear( nativeHandle );
	}
	
	// Dispose method to release the native handle safely before the object can be garbage collected.
	public final void dispose() {
		if( injector != null ) {
			injector.release();
			injector = null;
		}
		if( capturer != null ) {
			capturer.release();
			capturer = null;
		}
		if( bulkLoader != null ) {
			bulkLoader.release();
			bulkLoader = null;
		}
		if( nativeHandle != 0 ) {
			freeNativeHandle( nativeHandle );
			nativeHandle = 0;
		}
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		dispose();
	}


}
