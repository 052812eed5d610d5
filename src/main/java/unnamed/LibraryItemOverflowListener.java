/*
 * Builds and shows the overflow popup for one library row. The row becomes the adapter's selection
 * before the menu exists, so the adapter, which receives the menu clicks, knows which row an item
 * applies to.
 */
package unnamed;

import android.view.View;
import android.widget.PopupMenu;

import com.norletor.kapp.R;

final class LibraryItemOverflowListener implements View.OnClickListener {
	LibraryListAdapter adapter;
	int position;

	LibraryItemOverflowListener(final LibraryListAdapter adapter, final int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public final void onClick(final View view) {
		this.adapter.resetSwipeState();
		this.adapter.resetSwipeState();
		this.adapter.selectedPosition = this.position;
		// The popup is kept on the adapter and anchored to the tapped view.
		this.adapter.overflowMenu = new PopupMenu(this.adapter.activity, view);
		this.adapter.overflowMenu.getMenuInflater().inflate(R.menu.menu_library_item_overflow, this.adapter.overflowMenu.getMenu());
		// The continue entry is taken out of the inflated menu, so this popup never offers it.
		this.adapter.overflowMenu.getMenu().removeItem(R.id.library_item_continue);
		this.adapter.overflowMenu.setOnMenuItemClickListener(this.adapter);
		this.adapter.overflowMenu.show();
	}
}
