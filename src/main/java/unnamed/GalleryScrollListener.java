/*
 * Cancels any swipe in progress on gallery items each time the list's scroll state changes;
 * position updates during scrolling are ignored.
 */
package unnamed;

import android.widget.AbsListView;

import com.norletor.kapp.LibraryGalleryActivityBase;

public final class GalleryScrollListener implements AbsListView.OnScrollListener {
	final LibraryGalleryActivityBase activity;

	public GalleryScrollListener(final LibraryGalleryActivityBase activity) {
		this.activity = activity;
	}

	@Override
	public final void onScroll(final AbsListView absListView, final int n, final int n2, final int n3) {
	}

	@Override
	public final void onScrollStateChanged(final AbsListView absListView, final int n) {
		this.activity.resetSwipeState();
	}
}
