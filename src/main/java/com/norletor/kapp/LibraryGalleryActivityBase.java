package com.norletor.kapp;

import android.app.Activity;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

import unnamed.GalleryActionModeCallback;
import unnamed.GalleryItemClickListener;
import unnamed.GalleryItemLongClickListener;
import unnamed.GalleryScrollListener;

/**
 * Common base of the library list and the snapshot gallery: a tap opens an item, a long press
 * starts a multi-select action mode.
 */
public abstract class LibraryGalleryActivityBase extends Activity {

    public int hideableMenuItemId;
    private int actionMenuId;
    private AbsListView itemsView;
    private ActionMode actionMode;

    /** Sets up the list or grid; the action mode inflates actionMenuId, whose hideableMenuItemId shows for a single selection only. */
    protected final void setItemsView(AbsListView view, int actionMenuId, int hideableMenuItemId) {
        this.itemsView = view;
        this.actionMenuId = actionMenuId;
        this.hideableMenuItemId = hideableMenuItemId;
        view.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        view.setOnItemClickListener(new GalleryItemClickListener(this));
        view.setOnItemLongClickListener(new GalleryItemLongClickListener(this));
        view.setOnScrollListener(new GalleryScrollListener(this));
    }

    protected abstract void openItem(int position);

    public abstract void onActionItemSelected(int itemId);

    public void onItemClicked(View view, int position) {
        if (actionMode == null) {
            // outside the action mode a tap opens the item instead of selecting it
            itemsView.setItemChecked(position, false);
            openItem(position);
        } else if (itemsView.getCheckedItemCount() == 0) {
            actionMode.finish();
        } else {
            actionMode.getMenu().findItem(hideableMenuItemId).setVisible(!shouldHideMenuItem());
        }
    }

    public boolean onItemLongClicked(int position) {
        if (actionMode != null) {
            return false;
        }
        itemsView.setItemChecked(position, true);
        startActionMode(new GalleryActionModeCallback(this, actionMenuId));
        return true;
    }

    public void resetSwipeState() {
    }

    public boolean shouldHideMenuItem() {
        return itemsView.getCheckedItemCount() != 1;
    }

    public void clearSelection() {
        itemsView.clearChoices();
        itemsView.invalidateViews();
    }

    /** The positions selected in the action mode, in order. */
    protected final List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < itemsView.getCount(); i++) {
            if (itemsView.isItemChecked(i)) {
                positions.add(i);
            }
        }
        return positions;
    }

    protected final void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public static void setActionMode(LibraryGalleryActivityBase base, ActionMode actionMode) {
        base.actionMode = actionMode;
    }

    public static AbsListView getItemsView(LibraryGalleryActivityBase base) {
        return base.itemsView;
    }
}
