package unnamed;

/** The Clock of the running system: monotonic time since start, and wall-clock time. */
public final class SystemTimeClock implements Clock {
    @Override
    public long elapsedMillis() {
        return System.nanoTime() / 1000000L;
    }

    @Override
    public long wallClockMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public long uptimeMillis() {
        return System.nanoTime() / 1000000L;
    }
}
