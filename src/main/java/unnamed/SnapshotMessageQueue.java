/*
 * Serves messages first from a snapshot stream and, once that snapshot's sync end has been
 * consumed, from a fallback cursor; a future supplies both together. The first read resolves the
 * future in a way chosen by its timeout: -1 blocks, 0 only takes an already finished result, and a
 * positive value waits that many milliseconds. Snapshot messages are framed on the way out: a
 * workspace is ensured at the front, a sync begin follows it, and a sync end is appended when the
 * stream runs dry. The lock guards storing the two sources against a concurrent close, which must
 * close whatever the future produced.
 */
package unnamed;

import android.util.Pair;

import com.fendevio.protocol.NullMessage;
import com.fendevio.protocol.SyncBegin;
import com.fendevio.protocol.SyncEnd;
import com.fendevio.protocol.Workspace;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class SnapshotMessageQueue implements MessageCursor {
    private final Future<Pair<MessageSource, MessageCursor>> future;
    private MessageSource snapshotStream;
    private MessageCursor fallbackQueue;
    private LinkedList<Message2> pending = new LinkedList<Message2>();
    /**
     * Set by close and read by readers without the lock; once set, reads inside the snapshot
     * return NullMessage.INSTANCE.
     */
    boolean closed;

    /**
     * Stays true until the future has given a snapshot stream, so a read that returned null
     * retries the wait.
     */
    boolean firstRead = true;
    boolean needsSyncBegin = true;
    boolean needsWorkspace = true;
    /**
     * Turns false when a consuming read removes the sync end; every later read goes to the
     * fallback queue.
     */
    boolean inSnapshot = true;

    private Object lock = new Object();

    public SnapshotMessageQueue(Future<Pair<MessageSource, MessageCursor>> future) {
        this.future = future;
    }

    /**
     * With consume false the head is left in pending, so a peek followed by next returns the same
     * message. Returns null when the snapshot is not ready yet, as on a timed-out wait.
     */
    private Message2 readNext(boolean consume, long timeout) {
        Asserts.check("SnapshotMessageQueue.getNext() reading snapshot false.", inSnapshot);

        if (closed)
            return NullMessage.INSTANCE;

        try {
            if (pending.size() == 0) {
                if (firstRead) {
                    if (timeout == -1) {
                        // An interrupted or cancelled wait is retried until the future yields or
                        // closed is set, which close does before cancelling.
                        while (snapshotStream == null && !closed)
                            try {
                                Pair<MessageSource, MessageCursor> r = future.get();
                                synchronized (lock) {
                                    snapshotStream = r.first;
                                    fallbackQueue = r.second;
                                }
                            } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                                Asserts.fail(null, null);
                                break;
                            } catch (CancellationException e2) {
                                // cancelled probably due to a close call; the loop ends once closed is set.
                            }
                    } else if (timeout == 0){
                        // Never blocks: only a future that already finished normally is read.
                        if (future.isDone() && !future.isCancelled()) {
                            try {
                                synchronized (lock) {
                                    Pair<MessageSource, MessageCursor> r = future.get();
                                    snapshotStream = r.first;
                                    fallbackQueue = r.second;
                                }
                            } catch (InterruptedException e) {
                                Asserts.fail(null, null);
                            } catch (ExecutionException e) {
                                Asserts.fail(null, null);
                            }
                        }
                    } else {
                        try {
                            synchronized (lock) {
                                Pair<MessageSource, MessageCursor> r = future.get(timeout, TimeUnit.MILLISECONDS);
                                snapshotStream = r.first;
                                fallbackQueue = r.second;
                            }
                        } catch (TimeoutException e) {
                        } catch (InterruptedException e) {
                        } catch (ExecutionException e) {
                            Asserts.fail(null, null);
                        } catch (CancellationException e2) {
                            // cancelled probably due to a close call.
                            Asserts.check(null, closed);
                        }
                    }

                    if (closed)
                        return NullMessage.INSTANCE;

                    if (snapshotStream == null)
                        return null;

                    firstRead = false;
                }

                // this may add something to pending queue.
                pullFromSnapshot();

                // The sync begin goes after the workspace: pending [Stroke] becomes [Workspace(0),
                // Stroke] and then [Workspace(0), SyncBegin(2), Stroke].
                int insertPos = 0;
                if (needsWorkspace) {
                    // the snapshot has to start with a workspace message.
                    if (pending.size() <= 0 || MessageType.fromId(pending.getFirst().getType()) != MessageType.WORKSPACE)
                        pending.addFirst(new Workspace(0));

                    needsWorkspace = false;
                    insertPos++;
                }

                if (needsSyncBegin) {
                    pending.add(insertPos, new SyncBegin(2));
                    needsSyncBegin = false;
                }

                // Reached with an empty pending list only when the earlier pull gave nothing; if a
                // second pull also gives nothing, the stream is closed and a sync end closes the
                // snapshot.
                if (pending.size() == 0 && !pullFromSnapshot()) {
                    snapshotStream.close();
                    pending.add(new SyncEnd());
                }
            }

            Asserts.check("SnapshotMessageQueue next size supposed to be non-zero, but was empty.", pending.size() > 0);

            Message2 m = pending.peekFirst();
            if (consume) {
                pending.removeFirst();

                // the snapshot ends with its sync end; later reads go to the fallback queue.
                if (MessageType.fromId(m.getType()) == MessageType.SYNC_END)
                    inSnapshot = false;
            }

            return m;
        } catch (IOException e) {
            Asserts.fail("Live snapshot from NWB should not throw IOException", e);
        }

        return null;
    }

    /**
     * Adds at most one message per call and reports false at the stream's end.
     */
    private boolean pullFromSnapshot() throws IOException {
        Message2 m = snapshotStream.next();

        if (m != null) {
            pending.add(m);
            return true;
        }

        return false;
    }

    /**
     * Each read maps to a readNext timeout: next and peek use 0, poll converts its duration to
     * milliseconds, and take uses -1.
     */
    @Override
    public final Message2 next() {
        if (inSnapshot)
            return readNext(true, 0);
        else
            return fallbackQueue.next();
    }

    @Override
    public final Message2 poll(long relativeMillis, TimeUnit unit) {
        if (inSnapshot)
            return readNext(true, unit.toMillis(relativeMillis));
        else
            return fallbackQueue.poll(relativeMillis, unit);
    }

    @Override
    public final Message2 take() {
        if (inSnapshot)
            return readNext(true, -1);
        else
            return fallbackQueue.take();
    }

    @Override
    public final Message2 peek() {
        if (inSnapshot)
            return readNext(false, 0);
        else
            return fallbackQueue.peek();
    }

    @Override
    public final void close() {
        synchronized (lock) {
            if (!closed) {
                closed = true;

                if (snapshotStream == null) {
                    // Cancelling fails when the future has already completed; its sources were
                    // then never stored here, so they are fetched and closed directly.
                    if (!future.cancel(false)) {
                        // if this is not true, something is very wrong.
                        Asserts.check("snapshot and history future not done in snapshot message queue.", future.isDone());

                        try {
                            Pair<MessageSource, MessageCursor> r = future.get();
                            r.first.close();
                            r.second.close();
                        } catch (InterruptedException e) {
                            Asserts.fail(null, null);
                        } catch (ExecutionException e) {
                            Asserts.fail(null, null);
                        }
                    }
                } else {
                    // Both sources are assigned together under this lock, so fallbackQueue is set
                    // whenever snapshotStream is.
                    snapshotStream.close();
                    fallbackQueue.close();
                }
            }
        }
    }
}
