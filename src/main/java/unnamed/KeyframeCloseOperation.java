/*
 * A save operation that builds a keyframe snapshot without unfinished strokes and, if its task was
 * cancelled after computing, closes that snapshot.
 */
package unnamed;

final class KeyframeCloseOperation implements SnapshotSaver.SaveOperation {
    final SnapshotSaver saver;

    KeyframeCloseOperation(SnapshotSaver snapshotSaver) {
        this.saver = snapshotSaver;
    }

    @Override
    public final Object compute() {
        return saver.keyframeGenerator.createSnapshot(false);
    }

    @Override
    public final void release(Object result) {
        ((MessageSource)result).close();
    }
}
