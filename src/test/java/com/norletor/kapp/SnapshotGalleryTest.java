package com.norletor.kapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.GridView;

import com.norletor.kapp.gallery.GalleryImageView;
import com.norletor.kapp.util.TimedSnapshot;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Session;
import unnamed.SnapshotPages;

/** A session's snapshots in the gallery: shown as thumbnails, one deleted, one exported. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotGalleryTest {

    /** A saved session with two snapshots (taken at 1000 and 2000), its gallery open as the live board's button opens it. */
    static GalleryActivity galleryOfTwoSnapshots(Session session) throws Exception {
        // The TimedSnapshot times become the folder names under snapshots/ that the tests check.
        session.takeSnapshot2(SnapshotPages.page(100), new TimedSnapshot(1000L));
        session.takeSnapshot2(SnapshotPages.page(5000), new TimedSnapshot(2000L));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra(GalleryActivity.EXTRA_SESSION_PATH, session.dir.getPath());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        // Idle so that work posted during setup is done before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    @Test
    public void twoSnapshotsAreShownAsTwoThumbnailsOneDeletedOneExported() throws Exception {
        Session session = Session.create(RuntimeEnvironment.getApplication(), "Meeting");
        GalleryActivity gallery = galleryOfTwoSnapshots(session);
        File first = new File(session.dir, "snapshots/1000"), second = new File(session.dir, "snapshots/2000");
        GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid);
        assertEquals(2, grid.getAdapter().getCount());
        GalleryImageView thumbnail = (GalleryImageView) grid.getChildAt(0).findViewById(R.id.snapshot_thumbnail_image);
        // The cast fails unless the thumbnail holds a bitmap drawable.
        assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());

        // a long press selects the first one, the action mode deletes it
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        gallery.onActionItemSelected(R.id.gallery_action_delete);
        assertFalse(first.exists());
        // The other snapshot's folder and its messages.msg are left in place.
        assertTrue(new File(second, "messages.msg").isFile());
        assertEquals(1, grid.getAdapter().getCount());

        // the one left exported as an image, handed on to another app
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        gallery.onActionItemSelected(R.id.gallery_action_export_image);
        Intent chooser = null;
        // Export runs in the background. Poll for the chooser for up to 10 s, idling the main
        // looper each turn; a null left at the deadline fails the assertion below.
        for (long deadline = System.currentTimeMillis() + 10000; chooser == null && System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(gallery).getNextStartedActivity();
        }
        assertNotNull(chooser);
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        // The stream URI points at the exported file; a non-zero length means the image was
        // written.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        // The gallery's dialog is closed by the time the export is handed on.
        assertFalse(GalleryActivity.getDialog(gallery).isShowing());
    }
}
