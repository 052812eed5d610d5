/*
 * Turns ToolCallback events into native tool switches on a handle created from a workspace handle.
 * A width change selects the eraser with that width, a color change selects the pen, and stop
 * selects pan and zoom. release or finalization frees the handle once.
 */
package com.norletor.enw.whiteboardlite;

import unnamed.ColorSettings;
import unnamed.StrokeWidth;
import unnamed.ToolCallback;

class ToolChangerBridge implements ToolCallback
{
	@SuppressWarnings("unused") 
	long nativeHandle = 0;
	private static native long createNativeHandle( long workspaceHandle );
	private static native void freeNativeHandle( long handle );
	
	// Dispose method to release the native handle safely before the object can be garbage collected.
	public final void release() {
		if( nativeHandle != 0 ) {
			freeNativeHandle( nativeHandle );
		}
		nativeHandle = 0;
	}
	
	// Get or initialize native value
	public ToolChangerBridge( long workspaceHandle ) {
		nativeHandle = createNativeHandle( workspaceHandle );
	}
	
    private static native void switchTouchToEraser( long handle, float width );	
	@Override
	public final void onWidthChanged( StrokeWidth newWidth ) { switchTouchToEraser ( nativeHandle, newWidth.width ); }
	
    private static native void switchTouchToPen( long handle, int colorMode, float red, float green, float blue, float alpha, float width );	
	@Override
	public final void onColorChanged( ColorSettings newColor ) { 
		switchTouchToPen ( nativeHandle, newColor.mode, newColor.red, newColor.green, newColor.blue, newColor.alpha, newColor.opacity ); 
	}
	
    private static native void switchTouchToPanZoom( long handle );	
	@Override
	public final void onStop() { switchTouchToPanZoom ( nativeHandle ); }


	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();
	}

}
