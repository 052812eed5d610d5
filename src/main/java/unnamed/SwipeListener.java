/*
 * Callbacks for a swipeable list item: state changes, a dismissal with its parent view and
 * position, and an action on the item.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.ui.swipe.DraggableSessionListItem;

public interface SwipeListener {
    void onSwipeStateChanged(int state);

    void onSwipeDismissed(View parentItem, int position);

    void onSwipeAction(DraggableSessionListItem item, int position);
}
