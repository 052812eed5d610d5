/*
 * A single-thread scheduled executor for a NetworkLayer that brings task failures to light. The
 * executor wraps tasks in futures, which hold a task's exception instead of letting it reach
 * afterExecute. After each task, afterExecute extracts any such exception and reports it along
 * with any error passed in directly. It then passes the failure to the owner.
 */
package unnamed;

import com.fendevio.protocol.DeviceStatus;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

final class TaskScheduler extends ScheduledThreadPoolExecutor {
    final NetworkLayer owner;

    TaskScheduler(NetworkLayer owner, int corePoolSize, ThreadFactory threadFactory) {
        super(1, threadFactory);
        this.owner = owner;
    }

    @Override
	protected final void afterExecute(final Runnable r, Throwable t)
    {
        super.afterExecute(r, t);
        // A periodic future is done only when it has failed or been cancelled. Cancelled futures
        // are skipped, and for the others get() rethrows the failure as an ExecutionException,
        // whose cause is taken.
        if (t == null && r instanceof Future<?>) {
            try {
                Future<?> f = (Future<?>)r;
                if (f.isDone() && !f.isCancelled()) {
                    f.get();
                }
            } catch (CancellationException e) {
                t = e;
            } catch (ExecutionException e) {
                t = e.getCause();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        if (t != null) {
            // Report the failure, then hand it to the owner, which rethrows it.
            DeviceStatus.NetworkStatus.kind.setLevel(this, 65535, t);
            owner.handleFailure(t, Thread.currentThread().getName());
        }
    }

}
