/*
 * Holds a growing list of messages shared by writers and by per-reader cursors, all guarded by one
 * lock object. addMessage appends under the lock and wakes waiters. Each QueueCursor keeps its own
 * index into the list and skips messages whose origin equals its sequence, so a reader does not
 * see its own messages. Once the list has two entries, index 1 holds a workspace message. Closing
 * the queue discards new messages, and closing a cursor makes its reads return the null message.
 */
package unnamed;

import com.fendevio.protocol.NullMessage;
import com.fendevio.protocol.Workspace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageQueue {

    private static final String TAG = MessageQueue.class.getSimpleName();

    /**
     * Public flag checked by addMessage; while it is true, incoming messages are discarded.
     */
    public boolean closed;
    /**
     * Monitor guarding the list, the closed flags and all cursor waits. addMessage and close call
     * notifyAll on it.
     */
    public final QueueLock lock;
    public AtomicInteger sequenceCounter;
    public List<Message2> messages;
    /**
     * Time source for poll deadlines; the public constructor uses system uptime.
     */
    private final Clock clock;

    public MessageQueue() {
        this(new QueueLock(), new SystemTimeClock());
    }

    private MessageQueue(final QueueLock lock, final Clock clock) {
        sequenceCounter = new AtomicInteger(0);
        messages = new ArrayList<>();
        this.lock = lock;
        this.clock = clock;
    }

    /**
     * The cursor starts at index 0 and skips messages whose origin equals sequence.
     */
    public final MessageCursor cursorAt(final int sequence) {
        return new QueueCursor(sequence);
    }

    public final MessageCursor cursorAt(final int sequence, final int startAtIndex) {
        return new QueueCursor(sequence, startAtIndex);
    }

    public final void addMessage(final Message2 message, final int origin) {
        Logger.e(TAG, "addMessage: %s", message);
        Asserts.assertNotNull(null, message);
        // The origin must not be zero.
        final Long originValue = (long) origin;
        if (Asserts.areEqual(originValue, Long.valueOf(0L))) {
            Asserts.fail("Values should be different. Actual: " + originValue, null);
        }
        // Set the origin.
        message.origin = origin;
        // Drop the message on the floor if we are closed.
        synchronized (lock) {
            if (!closed) {
                // Example: with [A] queued, adding non-workspace B gives [A, W0, B]. Adding
                // workspace W afterwards gives [A, W, B, W], because W both replaces index 1 and
                // is appended. A workspace that arrives when only one message is queued takes
                // neither branch and simply becomes index 1.
                if (messages.size() == 1 && !message.isType(MessageType.WORKSPACE)) {
                    // No workspace message has been received yet.  Add a placeholder at index 1.
                    Workspace workspace = new Workspace(0);
                    workspace.origin = origin;
                    messages.add(workspace);
                } else if (message.isType(MessageType.WORKSPACE) && messages.size() > 1) {
                    // If this is a subsequent workspace message, replace the original at index 1.
                    messages.set(1, message);
                }
                // Add the message to the queue.
                messages.add(message);
                lock.notifyAll();
            }
        }
    }

    final class QueueCursor implements MessageCursor {

        /**
         * Per-cursor close flag, separate from the queue's own flag.
         */
        private boolean closed;
        private int sequence;
        /**
         * Position of the next unread entry; it only moves forward.
         */
        private int index;

        public QueueCursor(final int sequence) {
            this.sequence = sequence;
        }

        public QueueCursor(final int sequence, final int startAtIndex) {
            this(sequence);
            index = startAtIndex;
        }

        /**
         * Taken under the lock so sequence and index are read together. The copy starts open even
         * if this cursor is closed.
         */
        private MessageCursor copy() {
            synchronized (lock) {
                return new QueueCursor(sequence, index);
            }
        }

        @Override
        public final Message2 next() {
            synchronized (lock) {
                final Message2 next = peek();
                if (next != null) {
                    // peek has already stepped over own-origin entries, and this step consumes the
                    // one it returned. On a closed cursor the null message is non-null, so the
                    // index still advances.
                    index++;
                }
                return next;
            }
        }

        @Override
        public final Message2 poll(final long timeout, final TimeUnit unit) {
            // The deadline is fixed before taking the lock, so time spent waiting for the lock
            // counts against the timeout.
            final long deadline = clock.uptimeMillis() + unit.toMillis(timeout);
            synchronized (lock) {
                long remaining = deadline - clock.uptimeMillis();
                while (remaining > 0 && peek() == null) {
                    try {
                        // wait can return early or spuriously, so the loop recomputes the
                        // remaining time and checks again. Interrupts are swallowed and waiting
                        // goes on.
                        lock.wait(remaining);
                    } catch (InterruptedException ignored) {
                    }
                    remaining = deadline - clock.uptimeMillis();
                }
                // If the deadline passes with nothing new, this returns null.
                return next();
            }
        }

        @Override
        public final Message2 take() {
            synchronized (lock) {
                // Waits with no limit, and interrupts do not end the wait. close calls notifyAll,
                // which wakes every waiter, but only the closed cursor's peek then returns
                // non-null.
                while (peek() == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                return next();
            }
        }

        @Override
        public final Message2 peek() {
            synchronized (lock) {
                if (closed) {
                    // Return a null message if we are closed.
                    return NullMessage.INSTANCE;
                }
                Message2 msg;
                while (true) {
                    msg = index < messages.size() ? messages.get(index) : null;
                    // NULL-type messages are returned even from the cursor's own origin. Any other
                    // message with a matching origin is stepped over, and past the end of the list
                    // the result is null.
                    if (msg != null && MessageType.fromId(msg.getType()) !=
                            MessageType.NULL &&
                            msg.origin == sequence) {
                        // Do not return messages from our origin.
                        index++;
                    } else {
                        return msg;
                    }
                }
            }
        }

        @Override
        public final Object clone() {
            return copy();
        }

        @Override
        public final void close() {
            synchronized (lock) {
                closed = true;
                // Wakes a thread blocked in take or poll on this cursor, so it sees the null
                // message.
                lock.notifyAll();
            }
        }
    }
}
