package unnamed;

import com.norletor.kapp.screens.CustomFeedbackScreen;

import net.hockeyapp.android.FeedbackActivity;

/**
 * Feedback provider that opens the app's custom feedback screen.
 */
final class FeedbackScreenOwner extends FeedbackActivityProvider {
    final SettingsActivityRunnable owner;

    FeedbackScreenOwner(SettingsActivityRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final Class<? extends FeedbackActivity> getFeedbackActivityClass() {
        return CustomFeedbackScreen.class;
    }
}
