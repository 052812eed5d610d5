/*
 * Forwards long presses on gallery items to the activity by position and returns its answer
 * unchanged, so the activity decides whether the press is consumed and the regular click is
 * skipped.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.norletor.kapp.LibraryGalleryActivityBase;

public final class GalleryItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final LibraryGalleryActivityBase activity;

	public GalleryItemLongClickListener(final LibraryGalleryActivityBase libraryGalleryActivityBase) {
		this.activity = libraryGalleryActivityBase;
	}

	@Override
	public final boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
		return this.activity.onItemLongClicked(n);
	}
}
