package unnamed;

import com.fendevio.protocol.DeviceStatus;
import com.fendevio.protocol.TransportLayer;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * A single-threaded {@link ScheduledThreadPoolExecutor} for transport layer tasks that reports
 * the failure of any executed task to the transport layer.
 * @see TransportLayer#pumpWindow(TransportLayer)
 */
public final class TransportExecutor extends ScheduledThreadPoolExecutor {
    /** The {@link TransportLayer transport layer} manager that owns this thread pool. */
    final TransportLayer transportLayer;

    /**
     * Creates a transport layer thread pool executor.
     * @param transport the transport layer
     * @param channelId unused
     * @param threadFactory the thread factory
     */
    public TransportExecutor(final TransportLayer transport, final int channelId, final ThreadFactory threadFactory) {
        super(1, // one thread
            threadFactory);

        transportLayer = transport;
    }

    @Override
    protected final void afterExecute(Runnable object, Throwable error) {
        super.afterExecute(object, error);

        if ((error == null) && (object instanceof Future)) {
            try {
                final Future future = ((Future)object);

                if (future.isDone() && !future.isCancelled()) {
                    future.get();
                }
            }
            catch (final CancellationException e) {
                error = e;
            }
            catch (final ExecutionException e) {
                error = e.getCause();
            }
            catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        if (error != null) {
            DeviceStatus.GeneralStatus.kind.setLevel(this, 65535, error);

            transportLayer.getConnection().handleFailure(error, Thread.currentThread().getName());
        }
    }
}
