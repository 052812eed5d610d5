/*
 * Names each thread the scheduler creates "network-layer-task-" plus a counter value (1, 2, and so
 * on) held per factory.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class NetworkThreadFactory implements ThreadFactory {
    final NetworkLayer owner;

    private AtomicInteger threadCount;

    NetworkThreadFactory(NetworkLayer owner) {
        this.owner = owner;
        this.threadCount = new AtomicInteger();
    }

    @Override
	public final Thread newThread(final Runnable r)
    {
        return new Thread(r, "network-layer-task-" + this.threadCount.incrementAndGet());
    }

}
