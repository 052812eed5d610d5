/*
 * Implements InkSink over a native stroke injector built from a workspace handle. open begins an
 * injection, write adds one stroke and close ends it; KappProtocolIntegratorBridge calls them in
 * that order inside try/finally. release or finalization frees the handle once.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.smartgraphictypes.ConstStrokeTrajectoryListBridge;

import unnamed.InkSink;
import unnamed.InkStroke;

class StrokeInjectorBridge implements InkSink
{
	@SuppressWarnings("unused") 
	long nativeHandle = 0;
	static native long createNativeHandle( long workspaceHandle );
	static native void freeNativeHandle( long handle );
	
	// Dispose method to release the native handle safely before the object can be garbage collected.
	public final void release() {
		// Zeroing after the free makes repeat calls skip it.
		if( nativeHandle != 0 ) {
			freeNativeHandle( nativeHandle );
		}
		nativeHandle = 0;
	}
	
	// Get or initialize native value
	public StrokeInjectorBridge( long workspaceHandle ) {
		nativeHandle = createNativeHandle( workspaceHandle );
	}

	static native void beginStrokeInjection( long handle );
	@Override
	public final void open( ) { beginStrokeInjection( nativeHandle ); }

	static native void injectStrokeTrajectory_IConstStrokeTrajectoryList( long handle, long firstStroke );
	@Override
	public final void write( InkStroke firstStroke ) {
		// Only ConstStrokeTrajectoryListBridge strokes are accepted; the native side receives that
		// object's handle, not the Java object.
		injectStrokeTrajectory_IConstStrokeTrajectoryList( nativeHandle, ((ConstStrokeTrajectoryListBridge) firstStroke).nativeHandle );
	}

	static native void endStrokeInjection( long handle );
	@Override
	public final void close() { endStrokeInjection( nativeHandle ); }


	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();
	}
}
