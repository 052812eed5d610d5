package unnamed;

import com.fendevio.protocol.TransportLayer;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class provides an implementation of a {@link ThreadFactory} that creates numbered
 * transport layer task threads.
 */
public final class TransportThreadFactory implements ThreadFactory {
    /** The {@link TransportLayer transport} instance that this factory belongs to. */
    final TransportLayer transportLayer;

    /** The ordinal thread number generator. */
    private AtomicInteger threadId;

    /**
     * Creates a thread factory for a {@link TransportLayer transport} instance.
     * @param transportLayer the parent transport layer instance
     */
    public TransportThreadFactory(final TransportLayer transportLayer) {
        this.transportLayer = transportLayer;

        threadId = new AtomicInteger();
    }

    @Override
    public final Thread newThread(Runnable r) {
        return new Thread(r, "transport-layer-task-" + threadId.incrementAndGet());
    }
}
