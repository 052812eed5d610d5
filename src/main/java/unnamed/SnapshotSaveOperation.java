/*
 * A save operation that writes one timed snapshot through the saver and closes the returned
 * message source if its task was cancelled after computing.
 */
package unnamed;

import com.norletor.kapp.util.TimedSnapshot;

final class SnapshotSaveOperation implements SnapshotSaver.SaveOperation {
    final TimedSnapshot snapshot;
    final MessageSource[] next;
    final SnapshotSaver saver;

    SnapshotSaveOperation(
            SnapshotSaver snapshotSaver,
            TimedSnapshot snapshot,
            MessageSource[] next
    ) {
        this.saver = snapshotSaver;
        this.snapshot = snapshot;
        this.next = next;
    }

    @Override
    public final Object compute() {
        // Only the first array element is read, and only now, so whatever sits in it when the task
        // runs is used.
        return saver.saveSnapshot(snapshot, next[0]);
    }

    @Override
    public final void release(Object result) {
        ((MessageSource)result).close();
    }
}
