package unnamed;

/** Gives a listener just added to the session manager the current settings. */
final class ListenerAddedTask implements Runnable {
    private final SessionManager manager;
    private final SessionManager.ChangeListener listener;

    ListenerAddedTask(SessionManager manager, SessionManager.ChangeListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void run() {
        synchronized (manager.lock) {
            if (!manager.listeners.contains(listener)) return;
        }
        listener.onChanged();
    }
}
