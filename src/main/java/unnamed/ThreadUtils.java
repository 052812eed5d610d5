package unnamed;

/** Thread helpers for the network layers. */
public final class ThreadUtils {
    private ThreadUtils() { }

    /** Waits up to the given time for a thread to end; true when it has ended (a thread can't wait for itself, so that counts too). */
    public static boolean awaitStop(Thread thread, long millis) {
        if (thread == Thread.currentThread()) {
            return true;
        }
        try {
            thread.join(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }
}
