/*
 * Wraps a stroke-history handle that the caller has already created and hands over; this object
 * frees it on finalization. Both interface methods first check with the native isValid call and
 * throw IllegalStateException if the native object is no longer valid.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.smartgraphictypes.StrokeTrajectoryListBridge;

import unnamed.InkHost;
import unnamed.InkSinkAdapter;
import unnamed.InkStreamSource;

class StrokeHistoryBridge implements InkHost  
{
	@SuppressWarnings("unused") 
	long nativeHandle = 0;
	
	static native boolean isValid( long workspaceHandle );
	
	private void ensureValid() {
		if( isValid( nativeHandle ) == false ) {
			throw new IllegalStateException("native StrokeHistory object has been moved" );
		}
	}
	static native long createStrokeKeyFrame( long workspaceHandle );
	static native void freeNativeHandle( long handle );
	
	public StrokeHistoryBridge( long workspaceHandle ) {
		nativeHandle = workspaceHandle;
	}
	
	// Public interface methods
	static native void addStrokes_StrokeTrajectoryList( long handle, long strokes );
	@Override
	public final void setInkSink( InkSinkAdapter strokes ) { 
		ensureValid();
		// Requires the adapter to be a StrokeTrajectoryListBridge; any other type fails the cast.
		addStrokes_StrokeTrajectoryList( nativeHandle, ((StrokeTrajectoryListBridge) strokes).nativeHandle ); 
	}

	@Override
	public final InkStreamSource getInkStream() {
		ensureValid();
		// Each call creates a fresh native key frame, which the returned wrapper owns and frees.
		return new StrokeKeyFrameBridge( createStrokeKeyFrame( nativeHandle ) );
	}
	
	// functional dispose pattern
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		if( nativeHandle != 0 ) {
			freeNativeHandle( nativeHandle );
			nativeHandle = 0;
		}
	}
}
