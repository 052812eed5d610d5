/*
 * Wraps one change listener so its onChanged call can be run as a Runnable; the manager is stored
 * but not used by run.
 */
package unnamed;

public final class ListenerNotifyRunnable implements Runnable {
    final SessionManager manager;
    final SessionManager.ChangeListener listener;

    public ListenerNotifyRunnable(SessionManager manager, SessionManager.ChangeListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.onChanged();
    }
}
