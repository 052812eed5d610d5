/*
 * Passes swipe events from library rows on to LibraryActivity and tracks on the adapter which row
 * is currently swiped and selected; adapter.activity must be a LibraryActivity.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.LibraryActivity;
import com.norletor.kapp.ui.swipe.DraggableSessionListItem;

final class LibrarySwipeListener implements SwipeListener {
	LibraryListAdapter adapter;

	LibrarySwipeListener(final LibraryListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onSwipeStateChanged(final int n) {
		((LibraryActivity) this.adapter.activity).onSwipeStateChanged(n);
	}

	@Override
	public final void onSwipeDismissed(final View view, final int n) {
		((LibraryActivity) this.adapter.activity).onSwipeDismissed(view, n);
	}

	@Override
	public final void onSwipeAction(final DraggableSessionListItem swipedItem, final int selectedPosition) {
		// At most one row stays swiped: a different previously swiped row is reset before the new
		// one is stored, while swiping the same row again leaves it alone.
		this.adapter.resetSwipeState();
		if (this.adapter.swipedItem != null && !swipedItem.equals(this.adapter.swipedItem)) {
			this.adapter.swipedItem.resetSwipe(true);
		}
		this.adapter.swipedItem = swipedItem;
		this.adapter.selectedPosition = selectedPosition;
	}
}
