/*
 * Blocks the text-selection action mode for the board name field: onCreateActionMode returns
 * false, which makes the framework abort the mode, so no cut, copy or paste bar appears. The other
 * callbacks belong to a mode that never starts and do nothing.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.norletor.kapp.LiveBoardNameEditText;

public final class LiveBoardNameActionModeCallback implements ActionMode.Callback {
	final LiveBoardNameEditText editText;

	public LiveBoardNameActionModeCallback(final LiveBoardNameEditText liveBoardNameEditText) {
		this.editText = liveBoardNameEditText;
	}

	@Override
	public final boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {
		return false;
	}

	@Override
	public final boolean onCreateActionMode(final ActionMode actionMode, final Menu menu) {
		return false;
	}

	@Override
	public final void onDestroyActionMode(final ActionMode actionMode) {
	}

	@Override
	public final boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu) {
		return false;
	}
}
