package unnamed;

/** Runs a presenter refresh that was asked for while one was running. */
final class RefreshRunnable implements Runnable {
    private final SessionPresenter presenter;

    RefreshRunnable(SessionPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        presenter.refresh();
    }
}
