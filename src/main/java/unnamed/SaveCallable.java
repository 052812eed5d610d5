/*
 * Runs a save operation as the body of a FutureTask, storing the computed value in a shared
 * reference before returning it.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

final class SaveCallable implements Callable {
    final AtomicReference result;
    final SnapshotSaver.SaveOperation operation;
    final SnapshotSaver saver;

    SaveCallable(SnapshotSaver
                         snapshotSaver, AtomicReference result, SnapshotSaver.SaveOperation operation) {
        this.saver = snapshotSaver;
        this.result = result;
        this.operation = operation;
    }

    @Override
    public final Object call() {
        // SaveTask holds this same reference, so it can release the value even when FutureTask
        // discards it after a cancel.
        result.set(operation.compute());
        return result.get();
    }
}
