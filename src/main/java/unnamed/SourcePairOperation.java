/*
 * A save operation that yields a pair: a keyframe with unfinished strokes and a cursor at the
 * given index and the saver's restart count. A cancelled task closes both.
 */
package unnamed;

import android.util.Pair;

final class SourcePairOperation implements SnapshotSaver.SaveOperation {
    final int index;
    final SnapshotSaver saver;

    SourcePairOperation(SnapshotSaver snapshotSaver, int index) {
        this.saver = snapshotSaver;
        this.index = index;
    }

    @Override
    public final Object compute() {
        // Both halves are built inside compute, so the restart count is read when the task runs,
        // not when it was queued.
        return new Pair<MessageSource, MessageCursor>(
                saver.keyframeGenerator.createSnapshot(true),
                saver.sourceFactory.cursorAt(
                        index,
                        saver.restartCount));
    }

    @Override
    public final void release(Object result) {
        Pair<MessageSource, MessageCursor> s = (Pair<MessageSource, MessageCursor>)result;
        s.first.close();
        s.second.close();
    }
}
