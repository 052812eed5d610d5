package com.norletor.kapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.norletor.kapp.ui.ViewPager;
import com.norletor.kapp.ui.ZoomableImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Session;

/** A gallery tap shows that snapshot full screen, rendered and zoomable; the viewer deletes the current one. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotActivityTest {

    @Test
    public void aTappedSnapshotIsShownFullScreenAndDeletedThere() throws Exception {
        Session session = Session.create(RuntimeEnvironment.getApplication(), "Meeting");
        GalleryActivity gallery = SnapshotGalleryTest.galleryOfTwoSnapshots(session);
        GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid);
        // Position 1 holds the snapshot taken at 2000, as the deletion below confirms.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent shown = shadowOf(gallery).getNextStartedActivity();
        assertEquals(SnapshotActivity.class.getName(), shown.getComponent().getClassName());

        // The viewer gets the gallery's own intent, so it opens on the tapped position among all
        // of the session's snapshots.
        SnapshotActivity viewer = Robolectric.buildActivity(SnapshotActivity.class, shown).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.snapshot_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        ZoomableImageView image = (ZoomableImageView) pager.findViewById(R.id.snapshot_image);
        // The image is rendered in the background. Wait up to 10 s, idling the main looper so the
        // result can be posted; a timeout fails at the assertion rather than hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (image.getDrawable() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(image.getDrawable());
        assertEquals(View.GONE, pager.findViewById(R.id.snapshot_progress).getVisibility());

        // Deleting in the viewer removes only the current snapshot and leaves the other one on
        // disk.
        shadowOf(viewer).clickMenuItem(R.id.snapshot_delete);
        assertFalse(new File(session.dir, "snapshots/2000").exists());
        assertTrue(new File(session.dir, "snapshots/1000").exists());
        assertEquals(1, pager.getAdapter().getCount());
    }
}
