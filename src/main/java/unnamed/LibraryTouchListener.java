/*
 * Blocks list touches while LibraryActivity reports touch as locked.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.norletor.kapp.LibraryActivity;

public final class LibraryTouchListener implements View.OnTouchListener {
	final LibraryActivity activity;

	public LibraryTouchListener(final LibraryActivity libraryActivity) {
		this.activity = libraryActivity;
	}

	@Override
	public final boolean onTouch(final View view, final MotionEvent motionEvent) {
		boolean consumed = false;
		// Only masked actions 0 (ACTION_DOWN) and 1 (ACTION_UP) are consumed while the lock is
		// set; moves and all other actions always pass through.
		switch (motionEvent.getActionMasked()) {
			default: {
				break;
			}
			case 0:
			case 1: {
				consumed = LibraryActivity.isTouchLocked(this.activity);
				break;
			}
		}
		return consumed;
	}
}
