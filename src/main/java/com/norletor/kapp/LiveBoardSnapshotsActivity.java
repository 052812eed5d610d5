/*
 * Snapshot gallery for a live board session. Browsing is done by GalleryActivity; this subclass
 * adds logging, start/stop analytics and Up handling.
 */
package com.norletor.kapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import unnamed.Analytics;
import unnamed.Logger;

/**
 * An {@link android.app.Activity} to browse Live Board snapshots.
 */
public class LiveBoardSnapshotsActivity extends GalleryActivity {

    private static final String TAG = "LBSnapshotsActivity";

    /**
     * Delegates to GalleryActivity.start with this class and the flag set to true.
     */
    public static void launch(Activity from, String sessionName) {
        GalleryActivity.start(from, sessionName,
                LiveBoardSnapshotsActivity.class, true);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override protected void onStart() {
        super.onStart();
        Analytics.trackActivityStart(LiveBoardSnapshotsActivity.this, this);
    }

    @Override protected void onStop() {
        // Stop is tracked before super.onStop.
        Analytics.trackActivityStop(LiveBoardSnapshotsActivity.this, this);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                // Up finishes this activity and returns to the caller rather than to a declared
                // parent.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
