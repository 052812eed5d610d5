package com.norletor.kapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.norletor.kapp.qrscanner.ScanActivity;
import com.norletor.kapp.ui.swipe.DraggableSessionListItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.LibraryListAdapter;
import unnamed.LibraryRefreshTask;
import unnamed.LibraryScrollListener;
import unnamed.LibraryTouchListener;
import unnamed.Session;

/**
 * The saved sessions, newest first: a tap shows a session's snapshots, the swiped-open row continues it
 * on a board, the overflow menu, a swipe to the left or the multi-select deletes.
 */
public class LibraryActivity extends LibraryGalleryActivityBase {

    private ListView list;
    private LibraryListAdapter adapter;
    private List<Session> sessions = new ArrayList<Session>();
    private boolean touchLocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        list = (ListView) findViewById(R.id.library_list);
        setItemsView(list, R.menu.menu_library_action, R.id.library_action_continue);
        list.setOnScrollListener(new LibraryScrollListener(this));
        list.setOnTouchListener(new LibraryTouchListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }

    public void refreshList() {
        sessions = Session.listSessions(this);
        ArrayList<LibraryListAdapter.LibraryEntry> entries = new ArrayList<LibraryListAdapter.LibraryEntry>();
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        for (Session session : sessions) {
            LibraryListAdapter.LibraryEntry entry = new LibraryListAdapter.LibraryEntry();
            entry.session = session;
            entry.name = session.name;
            entry.count = session.getSnapshots().size();
            entry.date = format.format(session.getTimestamp());
            entries.add(entry);
        }
        adapter = new LibraryListAdapter(this, entries);
        list.setAdapter(adapter);
    }

    @Override
    protected void openItem(int position) {
        GalleryActivity.start(this, sessions.get(position).dir.getPath(), GalleryActivity.class, false);
    }

    /** Continues the session on a board: the scanner, in continue mode, hands the extras on to the live board. */
    public void openSession(int position) {
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra("com.norletor.intent.extra.LAUNCH_LBA_CONTINUE_SESSION_PATH", sessions.get(position).dir.getPath());
        intent.putExtra("com.norletor.intent.extra.CONTINUE_USER_ENTRY_POINT", R.string.label_source_library);
        startActivity(intent);
    }

    public void deleteSession(int position) {
        ArrayList<Session> deleted = new ArrayList<Session>();
        deleted.add(sessions.get(position));
        new LibraryRefreshTask(this, deleted).run();
    }

    @Override
    public void onActionItemSelected(int itemId) {
        List<Integer> positions = getSelectedPositions();
        if (itemId == R.id.library_action_continue) {
            openSession(positions.get(0));
        } else if (itemId == R.id.library_action_delete) {
            ArrayList<Session> deleted = new ArrayList<Session>();
            for (int position : positions) {
                deleted.add(sessions.get(position));
            }
            new LibraryRefreshTask(this, deleted).run();
        }
        finishActionMode();
    }

    @Override
    public void resetSwipeState() {
        if (adapter.overflowMenu != null) {
            adapter.overflowMenu.dismiss();
            adapter.overflowMenu = null;
        }
    }

    public void onSwipeStateChanged(int state) {
        // while a row is dragged the list takes no taps
        setTouchLocked(this, state == DraggableSessionListItem.STATE_DRAGGING);
    }

    public void onSwipeDismissed(View view, int position) {
        deleteSession(position);
    }

    public static LibraryListAdapter getAdapter(LibraryActivity activity) {
        return activity.adapter;
    }

    public static boolean isTouchLocked(LibraryActivity activity) {
        return activity.touchLocked;
    }

    public static void setTouchLocked(LibraryActivity activity, boolean locked) {
        activity.touchLocked = locked;
    }
}
