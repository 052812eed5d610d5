/*
 * Handles a click on the session preference. With a shared session connection it shows the
 * session-will-end dialog with a stop action; otherwise it starts sharing and logs a manual-start
 * event.
 */
package unnamed;

import android.preference.Preference;

import com.norletor.kapp.R;

final class SessionPreferenceClickListener implements Preference.OnPreferenceClickListener {
    final unnamed.SharingOptionsFragment owner;
    final SessionPresenter.PresentationInfo session;

    SessionPreferenceClickListener(unnamed.SharingOptionsFragment owner, SessionPresenter.PresentationInfo pi) {
        this.owner = owner;
        this.session = pi;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (session.hasSharedSessionConnection) {
            unnamed.SharingOptionsFragment
                    .buildSessionWillEndDialog(owner, new unnamed.StopSessionRunnable(this), null).show();
        } else {
            SessionPresenter.getInstance().shareSession2();
            unnamed.AppContext.Holder.getInstance();
            AnalyticsEventLogger.trackEvent(unnamed.AppContext.Holder.getInstance().context,
                            R.string.action_manually_start_session);
        }
        // Returning false leaves the click unhandled, so the preference's default click handling
        // still runs.
        return false;
    }
}
