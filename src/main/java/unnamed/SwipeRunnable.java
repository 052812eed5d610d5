/*
 * Clears a swipeable item's animating flag and, unless the item reports itself cancelled, tells
 * the item's swipe listener that its parent view was dismissed at the item's position.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.ui.swipe.DraggableSessionListItem;

public final class SwipeRunnable implements Runnable {
    final DraggableSessionListItem item;

    public SwipeRunnable(DraggableSessionListItem draggableSessionListItem) {
        this.item = draggableSessionListItem;
    }

    @Override
    public final void run() {
        // Cleared first, so the item stops counting as animating even when the cancelled check
        // skips the callback.
        DraggableSessionListItem.setAnimating(item, false);
        if (!DraggableSessionListItem.isCancelled(item))
            DraggableSessionListItem.getSwipeListener(item).onSwipeDismissed(
                                                             (View) item.getParent(),
                                                             DraggableSessionListItem.getPosition(item));
    }
}
