/*
 * Confirm action for deleting gallery snapshots: it deletes each Snapshot2 in the list, sends one
 * analytics event for the whole batch, then asks the activity to reload its list.
 */
package unnamed;

import com.norletor.kapp.GalleryActivity;
import com.norletor.kapp.R;

import java.util.ArrayList;

public final class DeleteSnapshotsRunnable implements Runnable {
    final ArrayList snapshots;

    public DeleteSnapshotsRunnable(GalleryActivity activity, ArrayList snapshots) {
        this.activity = activity;
        this.snapshots = snapshots;
    }

    final GalleryActivity activity;

    @Override
    public final void run() {
        // The raw list is cast as it is iterated, so any element that is not a Snapshot2 throws
        // ClassCastException.
        for (Snapshot2 snapshot : (Iterable<Snapshot2>)snapshots) {
            snapshot.delete();
        }
        Analytics.sendEvent(
                            activity,
                            R.string.category_snapshots,
                            R.string.action_delete_shapshots,
                            R.string.label_delete_snapshots);
        // The reload comes after every delete, so the gallery shows the list without the removed
        // items.
        activity.reloadSnapshots();
    }
}
