package com.norletor.kapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norletor.kapp.util.TimedSnapshot;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Session;
import unnamed.SnapshotPages;

/** The library: saved sessions newest first; a tap opens one's snapshots, a swipe deletes one. */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

    @Test
    public void savedSessionsAreListedNewestFirstOpenedAndDeleted() throws Exception {
        Session older = Session.create(RuntimeEnvironment.getApplication(), "Monday");
        older.takeSnapshot2(SnapshotPages.page(100), new TimedSnapshot(1000L));
        // Keeps the two sessions' creation apart in time, so which one is newer is not left to
        // chance.
        Thread.sleep(5);
        Session newer = Session.create(RuntimeEnvironment.getApplication(), "Tuesday");
        newer.takeSnapshot2(SnapshotPages.page(100), new TimedSnapshot(1000L));
        newer.takeSnapshot2(SnapshotPages.page(200), new TimedSnapshot(2000L));

        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Runs what the activity posted to the main looper before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) library.findViewById(R.id.library_list);
        // getChildCount counts the rows laid out, which here is every session because both fit.
        assertEquals(2, list.getChildCount());
        assertEquals("Tuesday", ((TextView) list.getChildAt(0).findViewById(R.id.library_list_item_name_label)).getText().toString());
        assertEquals("2 snapshots", ((TextView) list.getChildAt(0).findViewById(R.id.library_list_item_count_label)).getText().toString());
        assertEquals("Monday", ((TextView) list.getChildAt(1).findViewById(R.id.library_list_item_name_label)).getText().toString());

        // a tap opens the session's snapshots
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent gallery = shadowOf(library).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(newer.dir.getPath(), gallery.getStringExtra(GalleryActivity.EXTRA_SESSION_PATH));

        // a row swiped to the left is dismissed: its session is deleted
        View row = list.getChildAt(1).findViewById(R.id.library_list_item_draggable_include);
        long t = SystemClock.uptimeMillis();
        // The touch moves from x 200 to -60, a 260-pixel drag to the left at a steady y of 30.
        float[] xs = { 200, 180, 120, 40, -60 };
        for (int i = 0; i < xs.length; i++) {
            // The first event is DOWN, the last is UP and those between are MOVE, each 20 ms after
            // the previous one.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, xs[i], 30, 0));
        }
        // Advances the looper clock by a second, so work the swipe scheduled for later also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(older.dir.exists());
        // The row is gone from the adapter and the session is gone from storage.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, Session.listSessions(library).size());
    }
}
