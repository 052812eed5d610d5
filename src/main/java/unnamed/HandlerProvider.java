package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/** A Handler on its own named HandlerThread; also hands out the shared worker and main-thread handlers. */
public final class HandlerProvider extends Handler {
	private static Handler shared;

	public HandlerProvider(String name) {
		super(startThread(name));
	}

	private static Looper startThread(String name) {
		HandlerThread thread = new HandlerThread(name);
		thread.start();
		return thread.getLooper();
	}

	/** The shared background handler, for work off the main thread. */
	public static synchronized Handler getHandler() {
		if (shared == null)
			shared = new HandlerProvider("HandlerProvider");
		return shared;
	}

	public static Handler getMainHandler() {
		return new Handler(Looper.getMainLooper());
	}
}
