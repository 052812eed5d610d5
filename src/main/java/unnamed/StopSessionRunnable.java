/*
 * Action passed to the session-will-end dialog. It stops sharing and logs a manual-stop event, but
 * only if the clicked session still reports a shared connection when the action runs.
 */
package unnamed;

import com.norletor.kapp.R;

final class StopSessionRunnable implements Runnable {
    final SessionPreferenceClickListener listener;

    StopSessionRunnable(SessionPreferenceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (listener.session.hasSharedSessionConnection) {
            SessionPresenter.getInstance().stopSharing2();
            unnamed.AppContext.Holder.getInstance();
            AnalyticsEventLogger.trackEvent(unnamed.AppContext.Holder.getInstance().context,
                    R.string.action_manually_stop_session);
        }
    }
}
