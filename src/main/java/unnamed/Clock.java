/*
 * Exposes three millisecond readings: elapsed time, wall-clock time and uptime.
 */
package unnamed;

public interface Clock {
    long elapsedMillis();
    long wallClockMillis();
    long uptimeMillis();
}
