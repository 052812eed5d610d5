package unnamed;

/** Takes the sharing settings into the presenter when they change, and shows them. */
final class SessionManagerListener implements SessionManager.ChangeListener {
    private final SessionPresenter presenter;

    SessionManagerListener(SessionPresenter presenter, SessionPresenter.PresenterDependencies dependencies) {
        this.presenter = presenter;
    }

    @Override
    public final void onChanged() {
        presenter.settings = SessionManager.SessionManagerHolder.getInstance().getSettings();
        presenter.mainHandler.post(new RefreshRunnable(presenter));
    }
}
