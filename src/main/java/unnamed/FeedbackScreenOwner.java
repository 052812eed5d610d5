/*
 * Feedback-manager listener that sends feedback to the app's custom feedback screen and always
 * returns false from feedbackAnswered.
 */
package unnamed;

import com.norletor.kapp.screens.CustomFeedbackScreen;

import net.hockeyapp.android.FeedbackActivity;
import net.hockeyapp.android.FeedbackManagerListener;
import net.hockeyapp.android.objects.FeedbackMessage;

/**
 * Feedback provider that opens the app's custom feedback screen.
 */
final class FeedbackScreenOwner extends FeedbackManagerListener {
    /**
     * The owner is kept, but no method here reads it.
     */
    final SettingsActivityRunnable owner;

    FeedbackScreenOwner(SettingsActivityRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final Class<? extends FeedbackActivity> getFeedbackActivityClass() {
        return CustomFeedbackScreen.class;
    }

    @Override
    public final boolean feedbackAnswered(FeedbackMessage latestMessage) {
        // No action is taken here for the latest answered message.
        return false;
    }
}
