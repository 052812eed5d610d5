/*
 * Forwards taps on gallery items to the activity with the tapped view and its position; the row id
 * is ignored.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.norletor.kapp.LibraryGalleryActivityBase;

public final class GalleryItemClickListener implements AdapterView.OnItemClickListener {
	final LibraryGalleryActivityBase activity;

	public GalleryItemClickListener(final LibraryGalleryActivityBase libraryGalleryActivityBase) {
		this.activity = libraryGalleryActivityBase;
	}

	@Override
	public final void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
		this.activity.onItemClicked(view, n);
	}
}
