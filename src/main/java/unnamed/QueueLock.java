package unnamed;

/** The monitor a MessageQueue and its cursors share: writers notify it, readers wait on it. */
public final class QueueLock {
}
