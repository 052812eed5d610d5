package unnamed;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Runs work off the UI thread, on the shared background pool.
 */
public final class WorkExecutor implements Executor {

    @Override
    public final void execute(final Runnable command) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(command);
    }
}
