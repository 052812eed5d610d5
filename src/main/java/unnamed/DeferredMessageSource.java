/*
 * Wraps a MessageSource that a Future produces asynchronously. The first next() blocks until the
 * future completes, stores the result as the delegate, and later calls forward to it. A shared
 * lock and a closed flag coordinate close() with that first next().
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class DeferredMessageSource implements MessageSource {
  private Future<MessageSource> future;
  private MessageSource delegate;
  private boolean closed;
  private Object lock = new Object();

  public DeferredMessageSource(Future<MessageSource> future) {
    this.future = future;
  }

  @Override
  public final Message2 next() {
    if (this.delegate == null) {
      try {
        MessageSource delegate = this.future.get();
        // Checked under the lock, so either close() sees the stored delegate and closes it, or
        // this call sees closed and returns null.
        synchronized (this.lock) {
          if (this.closed) {
            return null;
          }
          this.delegate = delegate;
        }
      } catch (InterruptedException | ExecutionException e) {
        Asserts.fail(null, null);
        return null;
      } catch (CancellationException e) {
        return null;
      }
    }
    return this.delegate.next();
  }

  @Override
  public final void close() {
    synchronized (this.lock) {
      this.closed = true;
      this.future.cancel(false);
      // A delegate the future finished producing but next() never took is still closed through the
      // future's result.
      if (this.delegate != null) {
        this.delegate.close();
      } else if (this.future.isDone() && !this.future.isCancelled()) {
        try {
          this.future.get().close();
        } catch (InterruptedException | ExecutionException e) {
          // the future produced no delegate
        }
      }
    }
  }
}
