/*
 * Wraps one native object behind the ViewportController interface. The constructor creates it from
 * a workspace handle, and each override passes its argument to a static native call with the
 * stored handle: setOrientation sets color, setLocked sets visibility, setZoomLevel sets radius,
 * setGridSpacing sets the bottom-right margin, and containsPoint and getBounds hit-test and report
 * the screen rectangle. release or finalization frees the handle.
 */
package com.norletor.enw.whiteboardlite;

import android.graphics.RectF;

import unnamed.ViewportController;

public class FloatingStatusIndicatorBridge implements ViewportController
{
	@SuppressWarnings("unused") 
	long nativeHandle = 0 ;
	private static native long createNativeHandle( long workspaceHandle );
	private static native void freeNativeHandle( long handle );
	// Dispose method to release the native handle safely before the object can be garbage collected.
	public final void release() {
		// Zeroing after the free makes a second release, such as finalize after an explicit call,
		// skip the native free.
		if( nativeHandle != 0 ) {
			freeNativeHandle( nativeHandle );
		}
		nativeHandle = 0;
	}
	private static native void setColor( long handle, int r, int g, int b, int a );
	/**
	 * Splits the packed ARGB int into channels with android.graphics.Color; 0x80FF0000 gives r
	 * 255, g 0, b 0, a 128.
	 */
	@Override
	public final void setOrientation( int p0 ) { setColor( nativeHandle, android.graphics.Color.red(p0), android.graphics.Color.green(p0), android.graphics.Color.blue(p0), android.graphics.Color.alpha(p0) ); }
	
	// Get or initialize native value
	public FloatingStatusIndicatorBridge( long workspaceHandle ) {
		nativeHandle = createNativeHandle( workspaceHandle );
	}

	private static native boolean hitTest( long handle, float x, float y );

	private static native void setVisibility( long handle, boolean flag );
	
	private static native RectF getRectInScreenCoordinate( long handle );

	@Override
	public final void setLocked( boolean p0 ) { setVisibility( nativeHandle, p0 ); }
	
	@Override
	public final boolean containsPoint( float x, float y ) {
		return hitTest( nativeHandle, x, y );
	}

	@Override
	public final RectF getBounds() {
		return getRectInScreenCoordinate( nativeHandle );
	} 	
	
	private static native void setRadius( long handle, int radius );
	@Override
	public final void setZoomLevel( int p0 ) { setRadius( nativeHandle, p0 ); }

	private static native void setBottomRightMargin( long handle, int p0 );
	@Override
	public final void setGridSpacing( int p0 ) { setBottomRightMargin( nativeHandle, p0 ); }
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();
	}

}
