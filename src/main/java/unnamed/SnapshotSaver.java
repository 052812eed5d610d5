/*
 * Coordinates saving timed snapshots and serving message sources and keyframes on an executor.
 * saveSnapshot writes through the snapshot store, moves the snapshot from the saving map to the
 * saved list under the shared lock, then notifies the listener outside it. createSource and
 * snapshotState queue SaveTasks through submit, which must run under the lock, flags a pending
 * restart and closes the current source. Callers get wrappers around the queued futures rather
 * than finished results.
 */
package unnamed;

import android.os.Handler;
import android.util.Pair;

import com.norletor.kapp.util.TimedSnapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class SnapshotSaver {
    //region - constants

    static final String TAG = SnapshotSaver.class.getSimpleName();

    //endregion

    //region - state

    final MonotonicClock clock;
    final Session snapshotStore;
    final WhiteboardKeyframeGenerator keyframeGenerator;
    final MessageQueue sourceFactory;
    /**
     * Read by SourcePairOperation together with the requested index when it opens a cursor.
     */
    int restartCount;

    /**
     * Closed by submit each time a task is queued.
     */
    MessageCursor currentSource;
    /**
     * Filled by submit; the queue is unbounded, so adding never blocks.
     */
    BlockingQueue<FutureTask<?>> tasks = new LinkedBlockingQueue<FutureTask<?>>();

    boolean initialized;
    boolean syncEndSeen;
    boolean done;
    /**
     * When set, or when nothing has been saved yet, snapshotState with includePending queues a
     * fresh keyframe.
     */
    boolean unsavedInk;
    /**
     * Set by submit whenever a task is queued.
     */
    boolean pendingRestart;

    List<TimedSnapshot> savedSnapshots = new ArrayList<TimedSnapshot>();
    /**
     * Snapshots whose save is under way; saveSnapshot removes each one on success and on failure.
     */
    Map<TimedSnapshot, Future<MessageSource>> savingSnapshots = new HashMap<TimedSnapshot, Future<MessageSource>>();
    /**
     * Held around the store write, submit and the state copy in snapshotState.
     */
    Object lock = new Object();

    final SaveListener listener;
    final Handler handler;
    final ExecutorService executor;
    final boolean hasPreviousSnapshots;

    private final ConstructorMarker clockHolder;

    //endregion

    public SnapshotSaver(
            MonotonicClock clock,
            Session snapshotStore,
            MessageQueue sourceFactory,
            SaveListener listener
    ) {
        // Default executor has five core and five maximum threads over an unbounded queue, so it
        // never grows past five threads and extra tasks wait.
        this(clock,
             snapshotStore,
             sourceFactory,
             listener,
             new WhiteboardKeyframeGenerator(),
             new HandlerProvider(TAG),
             new ThreadPoolExecutor(5, 5, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory()),
             new ConstructorMarker());
    }

    private SnapshotSaver(
            MonotonicClock clock,
            Session snapshotStore,
            MessageQueue sourceFactory,
            SaveListener listener,
            WhiteboardKeyframeGenerator keyframeGenerator,
            Handler handler,
            ExecutorService executor,
            ConstructorMarker clockHolder
    ) {
        Logger.debug(TAG, "SnapshotSaver");

        this.listener = listener;
        this.clockHolder = clockHolder;
        this.clock = clock;
        this.snapshotStore = snapshotStore;

        // with previous snapshots, completed strokes only count as unsaved
        // ink once the first sync end has been seen.
        this.hasPreviousSnapshots = !snapshotStore.getSnapshots().isEmpty();
        // Reading starts at index 0 of the message queue.
        this.currentSource = sourceFactory.cursorAt(0);
        this.sourceFactory = sourceFactory;
        this.keyframeGenerator = keyframeGenerator;

        this.handler = handler;
        this.handler.post(new SaverRunnable(this, handler));

        this.executor = executor;
    }

    /**
     * Writes one snapshot and returns a source over its stored messages, or null when the store
     * threw an IOException.
     */
    final MessageSource saveSnapshot(
            TimedSnapshot snapshot,
            MessageSource source
    ) {
        Logger.debug(TAG, "saving snapshot: %s", snapshot.timestamp);

        IOException exception = null;
        boolean success = false;
        boolean complete;
        Snapshot2 snapShot = null;

        synchronized (lock) {
            try {
                snapShot = snapshotStore.takeSnapshot2(source, snapshot);
                // Removed on both branches, so a failed save never leaves the snapshot counted as
                // in progress.
                savingSnapshots.remove(snapshot);

                Logger.debug(TAG, "saved snapshot: %s", snapshot.timestamp);
                savedSnapshots.add(snapshot);

                success = true;
            } catch (IOException e) {
                exception = e;
                Logger.error(TAG, e, "error saving snapshot: %s", snapshot.timestamp);
                savingSnapshots.remove(snapshot);
            }

            // Read together with the map under the lock; e.g. with done set, saving the
            // second-to-last snapshot gives false and saving the last gives true.
            complete = done && savingSnapshots.isEmpty();
        }

        // call listener to indicate progress.
        if (success)
            listener.onSnapshotSaved(snapshot);
        else
            listener.onSnapshotFailed(snapshot, exception);

        if (complete)
            listener.onAllSaved();

        // the messages of the saved snapshot, if there is one.
        return snapShot != null ? snapShot.openMessages() : null;
    }

    /**
     * The caller must already hold lock, which the assertion checks.
     */
    private FutureTask submit(FutureTask task) {
        Asserts.check(null, Thread.holdsLock(lock));

        pendingRestart = true;
        tasks.add(task);
        // The task is only queued here; nothing in this method runs it.
        currentSource.close();

        return task;
    }

    /**
     * Returns at once with a queue wrapping the pending future of a keyframe-plus-cursor pair for
     * the given index.
     */
    public final MessageCursor createSource(int index) {
        MessageCursor source;
        FutureTask<Pair<MessageSource, MessageCursor>> future;

        synchronized (lock) {
            future = submit(new SaveTask<Pair<MessageSource, MessageCursor>>(
                    new SourcePairOperation(this, index)));

            source = new SnapshotMessageQueue(future);
        }

        return source;
    }

    /**
     * Copies both collections under the lock, so later saves do not change the returned state.
     */
    public final SavedSnapshots snapshotState(boolean includePending) {
        synchronized (lock) {
            SavedSnapshots state = new SavedSnapshots();
            state.savedSnapshots = new ArrayList<TimedSnapshot>(savedSnapshots);
            state.savingSnapshots = new HashMap<TimedSnapshot, Future<MessageSource>>(savingSnapshots);

            if (includePending) {
                // A keyframe is queued when there is unsaved ink or no save has completed yet,
                // e.g. at start with an empty saved list.
                if (unsavedInk || savedSnapshots.isEmpty()) {
                    try {
                        FutureTask future = submit(new SaveTask<Object>(
                                new KeyframeCloseOperation(this)));
                        state.pendingSource = new DeferredMessageSource(future);
                    } catch (Exception e) {
                        // Any exception raised while submitting is routed to Asserts.fail.
                        Asserts.fail(null, null);
                    }
                }
            }

            state.hasUnsavedInk = unsavedInk;

            Logger.debug(TAG, "Providing snapshots: saved=%d, saving=%d, unsavedInk=%s",
                     state.savedSnapshots.size(),
                     state.savingSnapshots.size(),
                     state.hasUnsavedInk);

            return state;
        }
    }

    //region - helper classes

    final class SaveTask<T> extends FutureTask<T> {
        private SaveOperation<T> save;
        private AtomicReference<T> result;

        /**
         * Pairs a new empty result reference with the operation, shared with the SaveCallable that
         * fills it.
         */
        public SaveTask(SaveOperation<T> save) {
            this(new AtomicReference<T>(), save);
        }

        private SaveTask(AtomicReference<T> result, SaveOperation<T> save) {
            super(new SaveCallable(SnapshotSaver.this, result, save));
            this.result = result;
            this.save = save;
        }

        @Override
        public final void run() {
            // If cancel lands while compute runs, FutureTask drops the value but SaveCallable
            // already stored it, so it is released here; a task cancelled before starting never
            // computes and leaves the result null.
            super.run();
            if (isCancelled() && result.get() != null)
                save.release(result.get());
        }
    }

    /**
     * compute runs on the executor thread; release disposes of a computed value that no caller
     * will receive.
     */
    interface SaveOperation<T> {
        T compute();
        void release(T result);
    }

    /**
     * Called from saveSnapshot after each attempt; onAllSaved follows once done is set and no save
     * is left in progress.
     */
    public interface SaveListener {
        void onAllSaved();
        void onSnapshotSaved(TimedSnapshot snapshot);
        void onSnapshotFailed(TimedSnapshot snapshot, Exception exception);
    }

    //endregion

    public static final class ConstructorMarker {
    }

    /**
     * pendingSource stays null unless includePending queued a keyframe.
     */
    public static final class SavedSnapshots {
        public List<TimedSnapshot> savedSnapshots;
        public Map<TimedSnapshot, Future<MessageSource>> savingSnapshots;
        public MessageSource pendingSource;
        public boolean hasUnsavedInk;
    }
}
