/*
 * Deletes the snapshot at a fixed list position, then refreshes the grid. The list is read when
 * the action runs, so the position must still index the intended snapshot.
 */
package unnamed;

import com.norletor.kapp.SnapshotActivity;

import java.util.List;

public final class SnapshotUpdateRunnable implements Runnable {
    final SnapshotActivity activity;

    final int position;

    public SnapshotUpdateRunnable(SnapshotActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        List snapshots = SnapshotActivity.getSnapshots(activity);
        ((Snapshot2) snapshots.get(position)).delete();
        SnapshotActivity.refreshGrid(activity);
    }
}
