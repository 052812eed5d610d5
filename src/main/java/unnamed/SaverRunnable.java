package unnamed;

import android.os.Handler;

import com.norletor.kapp.util.TimedSnapshot;

import java.util.concurrent.FutureTask;

final class SaverRunnable implements Runnable {
    final Handler handler;
    final SnapshotSaver saver;

    SaverRunnable(SnapshotSaver snapshotSaver, Handler handler) {
        this.saver = snapshotSaver;
        this.handler = handler;
    }

    @Override
    public final void run() {
        runStep();
        if (!saver.done)
            handler.post(this);
    }

    private void runStep() {
        // initialize the previous snapshots into memory.
        if (!saver.initialized) {
            for (Snapshot2 s : saver.snapshotStore.getSnapshots()) {
                Logger.debug(SnapshotSaver.TAG, "adding previous snapshot: %s", s.getTimestamp());
                saver.savedSnapshots.add(new TimedSnapshot(s.getTimestamp()));
            }

            saver.initialized = true;
        }

        // first check for immediate work in the tasks queue.
        FutureTask task = saver.tasks.poll();
        if (task != null) {
            task.run();
            return;
        }

        // if there's nothing in the tasks queue, process the next message;
        // this waits for it without a timeout.
        Message2 m = saver.currentSource.take();

        // a restart was requested: reopen the source at the current count.
        synchronized (saver.lock) {
            if (saver.pendingRestart) {
                saver.currentSource = saver.sourceFactory.cursorAt(0, saver.restartCount);
                saver.pendingRestart = false;

                // stop processing now.
                return;
            }
        }

        Logger.verbose(SnapshotSaver.TAG, "Checking: %s", m);

        // filled in below and read by the save operation.
        final MessageSource[] next = { null };

        SnapshotSaver.SaveTask<MessageSource> saveTask = null;
        TimedSnapshot snapshot = null;

        synchronized (saver.lock) {
            // increase restart count, this is how many messages we've actually read
            // through a cursor.
            saver.restartCount++;

            // a null message ends processing.
            saver.done = MessageType.fromId(m.getType()) == MessageType.NULL;

            // on a null message with unsaved ink, save one last snapshot.
            if (saver.done && saver.unsavedInk) {
                Logger.debug(SnapshotSaver.TAG, "last snapshot needed");
                m = new TimedSnapshot(saver.clock.nextTimestamp());
            }

            // a snapshot message starts saving the current state.
            if (MessageType.fromId(m.getType()) == MessageType.SNAPSHOT) {
                saver.unsavedInk = false;

                snapshot = (TimedSnapshot) m;
                saveTask = saver.new SaveTask<MessageSource>(
                        new SnapshotSaveOperation(saver, snapshot, next));

                saver.savingSnapshots.put(snapshot, saveTask);
            }

            // a completed stroke counts as unsaved ink once a sync end was seen,
            // or right away when there were no previous snapshots.
            if (saver.keyframeGenerator.handleMessage(m)) {
                if (saver.syncEndSeen || !saver.hasPreviousSnapshots) {
                    saver.unsavedInk = true;
                }
            }

            // remember the first sync end.
            if (!saver.syncEndSeen &&
                    MessageType.fromId(m.getType()) == MessageType.SYNC_END) {
                saver.syncEndSeen = true;
            }
        }

        // done outside the lock, as creating the snapshot may take a while.
        if (snapshot != null) {
            next[0] = saver.keyframeGenerator.createSnapshot(false);

            // our future now needs to be queued up for execution.
            saver.executor.execute(saveTask);
        }

        if (saver.done) {
            Logger.debug(SnapshotSaver.TAG, "done");

            // shutdown our thread and our executor.
            saver.handler.getLooper().quit();
            saver.executor.shutdown();

            // if all of our snapshots are already done, no task will report
            // completion, so the listener is told here.
            if (saver.savingSnapshots.isEmpty())
                saver.listener.onAllSaved();
        }
    }
}
