/*
 * Deletes each Session in the given list, then refreshes the library list; the raw list must hold
 * only Session objects or the loop throws ClassCastException.
 */
package unnamed;

import com.norletor.kapp.LibraryActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class LibraryRefreshTask implements Runnable {
	final LibraryActivity activity;
	final ArrayList items;

	public LibraryRefreshTask(final LibraryActivity libraryActivity, final ArrayList list) {
		this.activity = libraryActivity;
		this.items = list;
	}

	@Override
	public final void run() {
		final Iterator<Session> iterator = this.items.iterator();
		while (iterator.hasNext()) {
			iterator.next().delete();
		}
		this.activity.refreshList();
	}
}
