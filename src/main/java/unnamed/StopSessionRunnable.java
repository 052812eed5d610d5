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
            unnamed.AppContext.SingletonHolder.getInstance();
            AnalyticsEventLogger.trackEvent(unnamed.AppInfo.Holder.getInstance().appContext,
                    R.string.action_manually_stop_session);
        }
    }
}
