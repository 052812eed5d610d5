package unnamed;

/** On the main thread: once the network is back, stops waiting for it and reconnects the shared session. */
final class ConnectivityRunnable implements Runnable {
    private final SessionPresenter.NetworkListener listener;
    private final boolean connected;

    ConnectivityRunnable(SessionPresenter.NetworkListener listener, boolean connected) {
        this.listener = listener;
        this.connected = connected;
    }

    @Override
    public final void run() {
        if (listener.active && connected) {
            listener.cancel();
            SessionPresenter.reconnectSharedSession(SessionPresenter.getInstance());
        }
    }
}
