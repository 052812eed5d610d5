package unnamed;

import android.content.Context;
import android.view.GestureDetector;

import com.norletor.kapp.ui.swipe.DraggableSessionListItem;

/** Detects the taps, long presses, drags and flings of a library row. */
public final class SwipeGestureDetector extends GestureDetector {
    public SwipeGestureDetector(Context context, DraggableSessionListItem.GestureListener listener) {
        super(context, listener);
    }
}
