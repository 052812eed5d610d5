/*
 * Resets swipe state in the library list when the user starts dragging it.
 */
package unnamed;

import android.widget.AbsListView;

import com.norletor.kapp.LibraryActivity;

public final class LibraryScrollListener implements AbsListView.OnScrollListener {
	final LibraryActivity activity;

	public LibraryScrollListener(final LibraryActivity libraryActivity) {
		this.activity = libraryActivity;
	}

	@Override
	public final void onScroll(final AbsListView absListView, final int n, final int n2, final int n3) {
	}

	@Override
	public final void onScrollStateChanged(final AbsListView absListView, final int n) {
		// An empty list is ignored, whatever the new state.
		if (absListView.getCount() != 0) {
			switch (n) {
				default: {
					break;
				}
				// State 1 is SCROLL_STATE_TOUCH_SCROLL: touch input is unlocked and any row left
				// swiped open is reset; fling and idle states do nothing.
				case 1: {
					LibraryActivity.setTouchLocked(this.activity, false);
					final LibraryListAdapter adapter = LibraryActivity.getAdapter(this.activity);
					if (adapter.swipedItem != null) {
						adapter.swipedItem.resetSwipe(true);
					}
					break;
				}
			}
		}
	}
}
