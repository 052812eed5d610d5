/*
 * Fills a library list with one row per entry, showing its name, a pluralised snapshot count, its
 * date, and a thumbnail of its newest snapshot, which is loaded off the main thread. Rows are
 * recycled through a holder kept in each view's tag. Each thumbnail ImageView first gets a
 * placeholder drawable that weakly points at the task loading into it, so a recycled row can check
 * whether its pending load still matches before keeping or cancelling it. Row buttons, swipe
 * callbacks and the popup menu hand control back to the hosting activity, which must be a
 * LibraryActivity.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norletor.kapp.LibraryActivity;
import com.norletor.kapp.R;
import com.norletor.kapp.ui.swipe.DraggableSessionListItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class LibraryListAdapter extends BaseAdapter implements PopupMenu.OnMenuItemClickListener {
	public PopupMenu overflowMenu;
	DraggableSessionListItem swipedItem;

	Activity activity;
	private ArrayList<LibraryEntry> items;
	private LayoutInflater inflater;
	private Bitmap placeholder;
	/**
	 * Row index that openItem and the delete menu action pass to the activity.
	 */
	int selectedPosition;

	public LibraryListAdapter(Activity activity, ArrayList<LibraryEntry> items) {
		this.placeholder = null;
		this.inflater = null;
		this.activity = activity;
		this.items = items;
		// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
		this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
		// Decoded once here and shared as the backing bitmap of every ThumbnailDrawable.
		this.placeholder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.snapshot_gallery_placeholder);
	}

	/**
	 * Finds the load task tied to an ImageView through its current drawable. It returns null for a
	 * null view, for a drawable of another type (as after onPostExecute sets the real bitmap), or
	 * once the task has been garbage collected.
	 */
	private static ThumbnailLoadTask taskFor(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof ThumbnailDrawable) {
				return ((ThumbnailDrawable) drawable).taskRef.get();
			}
		}
		return null;
	}

	final void resetSwipeState() {
		((LibraryActivity) this.activity).resetSwipeState();
	}

	final void openItem() {
		((LibraryActivity) this.activity).openSession(this.selectedPosition);
	}

	@Override
	public final int getCount() {
		return this.items.size();
	}

	@Override
	public final Object getItem(int arg2) {
		// Returns the position itself, boxed, rather than the entry; getItemId likewise equals the
		// position.
		return arg2;
	}

	@Override
	public final long getItemId(int arg2) {
		return arg2;
	}

	@Override
	public final View getView(int position, View view, ViewGroup arg4) {

		ViewHolder viewHolder;
		LibraryEntry entry;
		if (view == null) {
			view = this.inflater.inflate(R.layout.widget_library_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.thumbnail = (ImageView) view.findViewById(R.id.library_list_item_thumbnail);
			viewHolder.nameLabel = (TextView) view.findViewById(R.id.library_list_item_name_label);
			viewHolder.countLabel = (TextView) view.findViewById(R.id.library_list_item_count_label);
			viewHolder.dateLabel = (TextView) view.findViewById(R.id.library_list_item_date_label);
			viewHolder.overflowButton = view.findViewById(R.id.library_item_overflow);
			viewHolder.continueButton = view.findViewById(R.id.library_list_item_left_continue);
			viewHolder.swipeItem = (DraggableSessionListItem) view.findViewById(R.id.library_list_item_draggable_include);
			view.setTag(viewHolder);
		} else {
			viewHolder = ((ViewHolder) view.getTag());
		}
		entry = this.items.get(position);
		final List<Snapshot2> snapshots = entry.session.getSnapshots();
		if (snapshots.size() > 0) {
			// Only the newest snapshot is shown, so for three snapshots the index is 2.
			final int index = snapshots.size() - 1;
			final ImageView thumbnail = viewHolder.thumbnail;
			final Snapshot2 snapshot = snapshots.get(snapshots.size() - 1);
			final ThumbnailLoadTask taskFor = taskFor(thumbnail);
			boolean execute = true;
			if (taskFor != null) {
				final int position2 = taskFor.position;
				// A pending task is kept only when it targets the same index and the very same
				// snapshot object. Its position starts at 0 and is set only once doInBackground
				// runs, so a task for index 0, or one not yet started, never matches and is
				// cancelled and replaced.
				if (position2 != 0 && position2 == index && taskFor.entry == snapshot) {
					execute = false;
				} else {
					taskFor.cancel(true);
				}
			}
			if (execute) {
				final ThumbnailLoadTask dpTask = new ThumbnailLoadTask(thumbnail, snapshot);
				// The drawable must be set before execute so that taskFor on this view already
				// returns the new task.
				thumbnail.setImageDrawable((Drawable) new ThumbnailDrawable(dpTask));
				dpTask.execute(new Integer[]{index});
			}
		}
		viewHolder.nameLabel.setText(entry.name);
		// Picks the plural form for count and also formats count into it.
		viewHolder.countLabel.setText(this.activity.getResources().getQuantityString(R.plurals.snapshots, entry.count, new Object[]{entry.count}));
		viewHolder.dateLabel.setText(entry.date);



		viewHolder.overflowButton.setClickable(true);
		viewHolder.overflowButton.setOnClickListener(new LibraryItemOverflowListener(this, position));
		viewHolder.continueButton.setOnClickListener(new LibraryItemContinueListener(this, position));

		viewHolder.swipeItem.setSwipeEnabled(true);
		viewHolder.swipeItem.setItemPosition(position);
		final DraggableSessionListItem swipeItem = viewHolder.swipeItem;
		final Activity activity = this.activity;
		// A new detector is built on every bind, bound to this row's swipe item.
		swipeItem.gestureDetector = new SwipeGestureDetector(activity, swipeItem.new GestureListener());
		viewHolder.swipeItem.setListener(new LibrarySwipeListener(this));
		return view;
	}

	@Override
	public final boolean onMenuItemClick(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			default: {
				handled = false;
				break;
			}
			case R.id.library_item_continue: {
				this.openItem();
				handled = true;
				break;
			}
			case R.id.library_item_delete: {
				((LibraryActivity) this.activity).deleteSession(this.selectedPosition);
				handled = true;
				break;
			}
		}
		return handled;
	}

	public static final class LibraryEntry {
		public String date;
		public String name;
		public int count;
		public Session session;
	}

	final class ViewHolder {
		ImageView thumbnail;
		TextView nameLabel;
		TextView countLabel;
		TextView dateLabel;
		View continueButton;
		View overflowButton;
		DraggableSessionListItem swipeItem;

		private ViewHolder() {
		}
	}

	final class ThumbnailDrawable extends BitmapDrawable {
		final WeakReference<ThumbnailLoadTask> taskRef;

		public ThumbnailDrawable(final ThumbnailLoadTask thumbnailLoadTask) {
			super(LibraryListAdapter.this.activity.getResources(), LibraryListAdapter.this.placeholder);
			this.taskRef = new WeakReference<ThumbnailLoadTask>(thumbnailLoadTask);
		}
	}

	final class ThumbnailLoadTask extends AsyncTask<Integer, Void, Bitmap> {
		private int position = 0;
		private final WeakReference<ImageView> imageRef;
		private final Snapshot2 entry;


		public ThumbnailLoadTask(ImageView imageView, final Snapshot2 entry) {
			this.imageRef = new WeakReference<ImageView>(imageView);
			this.entry = entry;
		}

		private Bitmap loadThumbnail(Integer... integers) {
			// Stores the index so a later getView can compare it against the row it is rebinding.
			this.position = integers[0];

			// Decoded first so that an IOException from getThumbnail still returns the
			// placeholder.
			Bitmap bitmap = BitmapFactory.decodeResource(LibraryListAdapter.this.activity.getResources(), R.drawable.snapshot_gallery_placeholder);
			try {
				bitmap = this.entry.getThumbnail();
				return bitmap;
			} catch (IOException ioe) {
				return bitmap;
			}
		}

		@Override
		protected final Bitmap doInBackground(Integer... arg0) {
			return loadThumbnail(arg0);
		}

		@Override
		protected final void onPostExecute(Bitmap bitmap) {
			// A cancelled result is discarded and leaves the placeholder in place.
			if (this.isCancelled()) {
				bitmap = null;
			}
			if (this.imageRef != null && bitmap != null) {
				final ImageView view = this.imageRef.get();
				// The bitmap is applied only while the view still points at this task, so a
				// recycled row is not overwritten by a stale load.
				if (this == LibraryListAdapter.taskFor(view) && view != null) {

					// Crops a square from the top-left corner: a 640x480 thumbnail becomes 480x480
					// taken from the origin.
					int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, size, size);
					view.setImageBitmap(bitmap);
				}
			}
		}
	}
}
