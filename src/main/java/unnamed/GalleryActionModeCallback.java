/*
 * Runs the contextual action bar for item selection in LibraryGalleryActivityBase: it inflates the
 * given menu, registers the ActionMode with the activity, forwards item clicks, and on exit clears
 * the mode and the selection.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.norletor.kapp.LibraryGalleryActivityBase;

public final class GalleryActionModeCallback implements ActionMode.Callback {
	final LibraryGalleryActivityBase activity;
	final int menuResId;

	public GalleryActionModeCallback(final LibraryGalleryActivityBase activity, final int menuResId) {
		this.activity = activity;
		this.menuResId = menuResId;
	}

	@Override
	public final boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {
		this.activity.resetSwipeState();
		this.activity.onActionItemSelected(menuItem.getItemId());
		return true;
	}

	@Override
	public final boolean onCreateActionMode(final ActionMode actionMode, final Menu menu) {
		actionMode.getMenuInflater().inflate(this.menuResId, menu);
		// The hideable item's visibility is set both before and after the mode is registered, so
		// the final value reflects any state setActionMode changes.
		menu.findItem(this.activity.hideableMenuItemId).setVisible(!this.activity.shouldHideMenuItem());
		LibraryGalleryActivityBase.setActionMode(this.activity, actionMode);
		menu.findItem(this.activity.hideableMenuItemId).setVisible(!this.activity.shouldHideMenuItem());
		return true;
	}

	@Override
	public final void onDestroyActionMode(final ActionMode actionMode) {
		LibraryGalleryActivityBase.setActionMode(this.activity, null);
		this.activity.clearSelection();
		// Choice mode 2 is AbsListView.CHOICE_MODE_MULTIPLE, restored once the action mode ends.
		LibraryGalleryActivityBase.getItemsView(this.activity).setChoiceMode(2);
	}

	@Override
	public final boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu) {
		// Returning false tells the framework the menu was not changed.
		return false;
	}
}
