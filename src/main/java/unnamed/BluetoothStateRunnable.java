package unnamed;

/** On the main thread: once Bluetooth is on, stops waiting for it and reconnects the board. */
final class BluetoothStateRunnable implements Runnable {
    private final SessionPresenter.BluetoothListener listener;
    private final boolean enabled;

    BluetoothStateRunnable(SessionPresenter.BluetoothListener listener, boolean enabled) {
        this.listener = listener;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        if (listener.active && enabled) {
            listener.cancel();
            SessionPresenter.getInstance().reconnectBoard2();
        }
    }
}
