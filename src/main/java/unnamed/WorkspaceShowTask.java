package unnamed;

import android.view.View;

import com.norletor.kapp.workspace.SimpleWorkspaceView;

/**
* Shows the workspace view and refreshes its data.
*/
public final class WorkspaceShowTask implements Runnable {
	/** Stores the caller's listener when the object is constructed. */
	final SimpleWorkspaceView.WorkspaceListener listener;

	/**
	* Constructs a new instance and stores the specified arguments for use at
	* runtime.
	*
	* Arguments:
	* listener -- The listener whose workspace view is shown.
	*/
	public WorkspaceShowTask(SimpleWorkspaceView.WorkspaceListener listener) {
		this.listener = listener;
	}

	/**
	* Makes the workspace view visible and updates its data.
	*/
	@Override
	public final void run() {
		this.listener.view.setVisibility(View.VISIBLE);
		
		SimpleWorkspaceView.getViewportTether(this.listener.view).refresh();
	}
}
