/*
 * Click handler for one library row: it makes the row's position the adapter's selection first, so
 * openItem then acts on that row.
 */
package unnamed;

import android.view.View;

final class LibraryItemContinueListener implements View.OnClickListener {
	LibraryListAdapter adapter;
	int position;

	LibraryItemContinueListener(final LibraryListAdapter adapter, final int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public final void onClick(final View view) {
		this.adapter.selectedPosition = this.position;
		this.adapter.openItem();
	}
}
