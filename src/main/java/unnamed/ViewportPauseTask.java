package unnamed;

import com.norletor.kapp.workspace.ViewportTether;

/**
* Disengages the viewport tether and notifies its listener.
*/
public final class ViewportPauseTask implements Runnable {
	/** Stores the caller's listener when the object is constructed. */
	final ViewportTether.ViewportChangeListener listener;

	/**
	* Constructs a new instance and stores the specified arguments for use at
	* runtime.
	*
	* Arguments:
	* listener -- The parent viewport change listener.
	*/
	public ViewportPauseTask(ViewportTether.ViewportChangeListener listener) {
		this.listener = listener;
	}

	/**
	* Disengages the tether and cancels its listener.
	*/
	@Override
	public final void run() {
		ViewportTether.disengage(this.listener.tether, false);
		ViewportTether.getListener(this.listener.tether).onTetherAvailable();
	}
}
