/*
 * Hands out strictly increasing millisecond timestamps, read from the clock's elapsed time until
 * trySyncOffset sets an offset, and from the wall clock shifted by that offset afterwards; both
 * methods share one monitor.
 */
package unnamed;

public final class MonotonicClock {
    private Clock clock;
    private Long offset;
    private long lastTime;

    public MonotonicClock() {
        clock = new SystemTimeClock();
        offset = null;
        lastTime = 0L;
    }

    public final long nextTimestamp() {
        synchronized (this) {
            long timestamp;

            if (offset == null)
                timestamp = clock.elapsedMillis();
            else
                timestamp = clock.wallClockMillis() + offset;

            // A repeated or earlier reading is bumped past the last one: with lastTime 500 and a
            // reading of 498, 501 is returned.
            if (timestamp <= lastTime)
                timestamp = lastTime + 1;

            lastTime = timestamp;
            return lastTime;
        }
    }

    public final boolean trySyncOffset(long timestamp) {
        synchronized (this) {
            // Every issued timestamp is at least 1, so syncing only succeeds before the first
            // nextTimestamp call.
            if (0L < lastTime)
                return false;

            offset = timestamp - clock.wallClockMillis();
            return true;
        }
    }
}
