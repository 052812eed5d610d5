/*
 * Creates threads for the saver's executor, naming each after the saver tag plus a counter that
 * starts at 1, e.g. tag-1 then tag-2.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class NamedThreadFactory implements ThreadFactory {
    private AtomicInteger counter = new AtomicInteger();

    @Override
    public final Thread newThread(Runnable r) {
        return new Thread(r, SnapshotSaver.TAG + "-" + counter.incrementAndGet());
    }
}
