package unnamed;

import android.os.Handler;

/**
 * A task that runs {@link #refresh()} on its own handler thread: at once ({@link #schedule()},
 * {@link #refreshNow()}) or after its interval ({@link #reschedule()}, {@link #scheduleNextRefresh()}).
 * {@link #close()} stops further runs (one already requested at once still runs) and aborts the request
 * in flight.
 */
public abstract class PeriodicTask {
	private final long intervalMs;
	private final Handler handler;
	private final boolean ownHandler;
	private volatile boolean stopped, paused, started;
	private BaseClient.RequestBase request;

	private final Runnable now = new Runnable() {
		@Override
		public void run() {
			runRefresh();
		}
	};

	private final Runnable later = new Runnable() {
		@Override
		public void run() {
			if (!stopped && !paused)
				runRefresh();
		}
	};

	protected PeriodicTask(String tag, long intervalMs, Handler handler) {
		this.intervalMs = intervalMs;
		this.ownHandler = handler == null;
		this.handler = handler != null ? handler : new HandlerProvider(tag);
	}

	/** Called once on the task's thread before the first refresh. */
	protected void start() {
	}

	protected abstract void refresh();

	private void runRefresh() {
		if (!started) {
			started = true;
			start();
		}
		refresh();
	}

	/** Runs the task as soon as possible. */
	public final void schedule() {
		if (!stopped && !paused)
			handler.post(now);
	}

	/** Runs the task now, dropping a run waiting for its interval. */
	public final void refreshNow() {
		if (!stopped) {
			handler.removeCallbacks(later);
			handler.post(now);
		}
	}

	/** Runs the task again after its interval. */
	public final void reschedule() {
		if (!stopped && !paused) {
			handler.removeCallbacks(later);
			handler.postDelayed(later, intervalMs);
		}
	}

	public final void scheduleNextRefresh() {
		reschedule();
	}

	/** Stops running until {@link #restart()} or {@link #trigger()}. */
	public final void pause() {
		paused = true;
		handler.removeCallbacks(now);
		handler.removeCallbacks(later);
	}

	public final void restart() {
		paused = false;
		refreshNow();
	}

	public final void trigger() {
		restart();
	}

	public final boolean isStopped() {
		return stopped;
	}

	public final boolean isCancelled() {
		return stopped;
	}

	/** Keeps the request in flight, so that {@link #close()} can abort it. */
	protected final synchronized void setRequest(BaseClient.RequestBase request) {
		this.request = request;
	}

	protected final void onRequest(BaseClient.RequestBase request) {
		setRequest(request);
	}

	public void close() {
		stopped = true;
		handler.removeCallbacks(later);
		synchronized (this) {
			if (request != null)
				request.aborted = true;
		}
		if (ownHandler)
			handler.getLooper().quitSafely();
	}
}
