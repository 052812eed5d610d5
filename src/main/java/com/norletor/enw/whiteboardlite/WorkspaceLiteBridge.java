package com.norletor.enw.whiteboardlite;

import android.graphics.PointF;
import android.graphics.RectF;

import unnamed.Canvas2;
import unnamed.CanvasController;
import unnamed.DrawListener;
import unnamed.PointAnimator;
import unnamed.PointerModeEnum;
import unnamed.Resettable;
import unnamed.ViewportController;

class WorkspaceLiteBridge implements Canvas2, PointAnimator, CanvasController, Resettable
{
	@SuppressWarnings("unused") 
	long nativeHandle = 0;
	private InputSinkBridge drawer;
	private FloatingStatusIndicatorBridge statusIndicator;

	private static native long createNativeHandle( long whiteboardHandle );
	private static native void freeNativeHandle( long handle );

	// Get or initialize native value
	public WorkspaceLiteBridge( long whiteboardHandle ) {
		nativeHandle = createNativeHandle( whiteboardHandle );
	}

	@Override
	public final DrawListener getDrawer() {
		if( drawer == null ) drawer = new InputSinkBridge( nativeHandle );
		return drawer;
	}

	private static native void panBy( long handle, float dx, float dy );
	@Override
	public final void panBy( float dx, float dy ) { panBy( nativeHandle, dx, dy ); }

	private static native void setViewRect( long handle, float left, float top, float right, float bottom );
	@Override
	public final void setViewRect( float left, float top, float right, float bottom ) { setViewRect( nativeHandle, left, top, right, bottom ); }

	private static native void zoomBy( long handle, float factor, int mode );
	@Override
	public final void zoomBy( float factor, int mode ) { zoomBy( nativeHandle, factor, mode ); }

	private static native void setCanvasBoundsColor( long handle, int red, int green, int blue );
	@Override
	public final void scrollBy( int red, int green, int blue ) { setCanvasBoundsColor( nativeHandle, red, green, blue ); }

	private static native void zoomAt( long handle, float x, float y, float zoom );
	@Override
	public final void zoomAt( PointF point, float zoom ) { zoomAt( nativeHandle, point.x, point.y, zoom ); }

	@Override
	public final void rotateAt( PointF point, int direction, float factor ) {
		zoomAt( point, direction == PointerModeEnum.MODE_ONE ? getZoom() * factor : getZoom() / factor );
	}

	private static native void fitRect( long handle, float left, float top, float right, float bottom );
	@Override
	public final void fitRect( RectF rect ) { fitRect( nativeHandle, rect.left, rect.top, rect.right, rect.bottom ); }

	private static native void addDoubleTapListener( long handle, IDoubleTapGestureListener listener );
	@Override
	public final void addDoubleTapListener( IDoubleTapGestureListener listener ) { addDoubleTapListener( nativeHandle, listener ); }

	private static native void addDrawListener( long handle, IDrawCanvasListener listener );
	@Override
	public final void addDrawListener( IDrawCanvasListener listener ) { addDrawListener( nativeHandle, listener ); }

	private static native void addTapListener( long handle, ITapGestureListener listener );
	@Override
	public final void addTapListener( ITapGestureListener listener ) { addTapListener( nativeHandle, listener ); }

	private static native void addViewportListener( long handle, IViewportChangedEventListener listener );
	@Override
	public final void addViewportListener( IViewportChangedEventListener listener ) { addViewportListener( nativeHandle, listener ); }

	private static native void setInteractive( long handle, boolean flag );
	@Override
	public final void setInteractive( boolean flag ) { setInteractive( nativeHandle, flag ); }

	@Override
	public final Resettable getLayers() { return this; }

	@Override
	public final CanvasController getCanvasController() { return this; }

	@Override
	public final ViewportController getSelectionTool() {
		if( statusIndicator == null ) statusIndicator = new FloatingStatusIndicatorBridge( nativeHandle );
		return statusIndicator;
	}

	@Override
	public final PointAnimator getInput() { return this; }

	// Centers the viewport on a canvas point at the given zoom.
	private static native void centerOn( long handle, float x, float y, float zoom );
	@Override
	public final void animatePoint( PointF point, float zoom ) { centerOn( nativeHandle, point.x, point.y, zoom ); }

	private static native RectF getViewport( long handle );
	@Override
	public final RectF getViewport() { return getViewport( nativeHandle ); }

	private static native void clear( long handle );
	@Override
	public final void clear() { clear( nativeHandle ); }

	@Override
	public final void reset() { clear(); }

	private static native RectF getContentBounds( long handle );
	@Override
	public final RectF getContentBounds() { return getContentBounds( nativeHandle ); }

	private static native float getZoom( long handle );
	@Override
	public final float getZoom() { return getZoom( nativeHandle ); }

	private static native void drawFrame( long handle );
	@Override
	public final void flush() { drawFrame( nativeHandle ); }

	@Override
	public final void refresh() { drawFrame( nativeHandle ); }

	private static native boolean isBusy( long handle );
	@Override
	public final boolean isBusy() { return isBusy( nativeHandle ); }

	@Override
	public final void release() { dispose(); }

	private static native void setPaused( long handle, boolean paused );
	@Override
	public final void pause() { setPaused( nativeHandle, true ); }

	@Override
	public final void resume() { setPaused( nativeHandle, false ); }

	// Dispose method to release the native handle safely before the object can be garbage collected.
	public final void dispose() {
		if( drawer != null ) {
			drawer.release();
			drawer = null;
		}
		if( statusIndicator != null ) {
			statusIndicator.release();
			statusIndicator = null;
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
