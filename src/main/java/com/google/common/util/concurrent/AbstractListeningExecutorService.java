/*
 * Implements every submit, invokeAll and invokeAny variant on top of the subclass's execute: each
 * task is wrapped in a ListenableFutureTask, passed to execute, and that same object is returned
 * or collected. invokeAll waits for the wrapped tasks and cancels all of them on any failure,
 * while invokeAny hands the work to MoreExecutors.invokeAnyImpl.
 */
package com.google.common.util.concurrent;

import com.google.common.annotations.Beta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Abstract {@link ListeningExecutorService} implementation that creates
 * {@link ListenableFuture} instances for each {@code Runnable} and
 * {@code Callable} submitted to it. In this implementation {@code submit},
 * {@code invokeAny}, and {@code invokeAll} are all implemented in terms of
 * the {@link #execute} method which concrete subclasses must implement.
 *
 * <p>The {@link ListenableFuture} instances created by this class are
 * {@link ListenableFutureTask} instances.
 */
@Beta
public abstract class AbstractListeningExecutorService
    implements ListeningExecutorService {

  @Override
  public <T> List<Future<T>> invokeAll(
      Collection<? extends Callable<T>> tasks) throws InterruptedException {
    if (tasks == null) {
      throw new NullPointerException();
    }
    List<Future<T>> futures = new ArrayList<Future<T>>(tasks.size());
    try {
      // Every task is created and executed in this loop before any waiting starts.
      for (Callable<T> task : tasks) {
        ListenableFutureTask<T> future = ListenableFutureTask.create(task);
        futures.add(future);
        execute(future);
      }
      // Only unfinished futures are waited on; cancellation and task exceptions stay inside their
      // futures, so the returned list reports each outcome.
      for (Future<T> future : futures) {
        if (!future.isDone()) {
          try {
            future.get();
          } catch(CancellationException ignored) {
          } catch(ExecutionException ignored) {
          }
        }
      }
      return futures;
    } catch (Throwable t) {
      // Any throwable, such as an interruption during get or an exception from execute, cancels
      // every future created so far before it is rethrown; cancelling an already completed future
      // has no effect.
      for (Future<T> future : futures) {
        future.cancel(true);
      }
      throw t;
    }
  }

  @Override
  public <T> List<Future<T>> invokeAll(
      Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
          throws InterruptedException {
    if (tasks == null || unit == null) {
      throw new NullPointerException();
    }
    // Remaining budget in nanoseconds; each execute and each get subtracts the time measured since
    // the previous checkpoint.
    long nanos = unit.toNanos(timeout);
    List<Future<T>> futures = new ArrayList<Future<T>>(tasks.size());
    try {
      // All futures are created before the clock starts, so wrapping costs no budget.
      for (Callable<T> task : tasks) {
        futures.add(ListenableFutureTask.create(task));
      }

      long lastTime = System.nanoTime();

      // Interleave time tracking with calls to execute() and Future.get().
      Iterator<Future<T>> it = futures.iterator();
      while (it.hasNext()) {
        execute((Runnable) it.next());
        long now = System.nanoTime();
        nanos -= (now - lastTime);
        lastTime = now;
        // If submitting alone uses up the budget, for example a 5 ms timeout with executions
        // taking 6 ms, every future is cancelled and the list returned without waiting.
        if (nanos <= 0) {
          for (Future<T> toCancel : futures) {
            toCancel.cancel(true);
          }
          return futures;
        }
      }

      for (Future<T> future : futures) {
        if (!future.isDone()) {
          if (nanos <= 0) {
            for (Future<T> toCancel : futures) {
              toCancel.cancel(true);
            }
            return futures;
          }
          try {
            // Waits at most the remaining budget; on timeout everything is cancelled and the list
            // is returned, and tasks that already finished keep their results.
            future.get(nanos, TimeUnit.NANOSECONDS);
          } catch (CancellationException ignored) {
          } catch (ExecutionException ignored) {
          } catch (TimeoutException toe) {
            for (Future<T> toCancel : futures) {
              toCancel.cancel(true);
            }
            return futures;
          }
          long now = System.nanoTime();
          nanos -= (now - lastTime);
          lastTime = now;
        }
      }
      return futures;
    } catch (Throwable t) {
      for (Future<T> future : futures) {
        future.cancel(true);
      }
      throw t;
    }
  }

  @Override
  public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
      throws InterruptedException, ExecutionException {
    try {
      return MoreExecutors.invokeAnyImpl(this, tasks, false, 0);
    } catch (TimeoutException e) {
      // should be unreachable
      throw new AssertionError();
    }
  }

  @Override
  public <T> T invokeAny(Collection<? extends Callable<T>> tasks,
      long timeout, TimeUnit unit)
          throws InterruptedException, ExecutionException, TimeoutException {
    // A null unit throws NullPointerException from toNanos before any task is run.
    return MoreExecutors.invokeAnyImpl(this, tasks, true, unit.toNanos(timeout));
  }

  @Override
  public ListenableFuture<?> submit(Runnable task) {
    // The Runnable is paired with a null result, so the returned future completes with null.
    ListenableFutureTask<Void> ltask = ListenableFutureTask.create(task, null);
    execute(ltask);
    return ltask;
  }

  @Override
  public <T> ListenableFuture<T> submit(Runnable task, T result) {
    ListenableFutureTask<T> ltask = ListenableFutureTask.create(task, result);
    execute(ltask);
    return ltask;
  }

  @Override public <T> ListenableFuture<T> submit(Callable<T> task) {
    ListenableFutureTask<T> ltask = ListenableFutureTask.create(task);
    execute(ltask);
    return ltask;
  }
}
