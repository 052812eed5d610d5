package unnamed;

import android.graphics.PointF;
import android.graphics.RectF;

import com.norletor.kapp.workspace.ViewportTether;

/**
* Centers the viewport on the specified rectangle.
*/
public final class ViewportCenterTask implements Runnable {
	/** Stores the caller's listener when the object is constructed. */
	final ViewportTether.ViewportChangeListener viewportListener;

	/** Holds the bounds passed into the view. */
	final RectF bounds;

	/**
	* Constructs a new instance and stores the specified arguments for use at
	* runtime.
	*
	* Arguments:
	* viewportListener -- The parent viewport change listener.
	* bounds -- The bounds passed into the view.
	*/
	public ViewportCenterTask(ViewportTether.ViewportChangeListener viewportListener, RectF bounds) {
		this.viewportListener = viewportListener;
		this.bounds = bounds;
	}

	/**
	* Sets the pending pan to the center of the bounds and the pending zoom
	* to the current zoom.
	*/
	@Override
	public final void run() {
		ViewportTether.setPendingPan(this.viewportListener.tether, new PointF(bounds.centerX(), bounds.centerY()));
		try {
			ViewportTether.setPendingZoom(this.viewportListener.tether, (Float)ViewportTether.getCanvas(this.viewportListener.tether).getScale().get());
		}
		// Ignore failures while reading the zoom.
		catch (Exception e) {}
	}
}
