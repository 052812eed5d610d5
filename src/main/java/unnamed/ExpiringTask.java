package unnamed;

/** Fires a minute before a shared session expires: shows that it is expiring soon. */
final class ExpiringTask implements Runnable {
    private final SessionPresenter.SharedSessionListener listener;

    ExpiringTask(SessionPresenter.SharedSessionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.expiringTask = null;
        listener.expiringSoon = true;
        SessionPresenter.getInstance().refresh();
    }
}
