package unnamed;

/** Fires when a shared session expires: shows the expiry error. */
final class ExpiredTask implements Runnable {
    private final SessionPresenter.SharedSessionListener listener;

    ExpiredTask(SessionPresenter.SharedSessionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.expiredTask = null;
        listener.sessionError = SessionPresenter.SessionError.SESSION_EXPIRED;
        SessionPresenter.getInstance().refresh();
    }
}
