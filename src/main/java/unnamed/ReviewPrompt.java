package unnamed;

import android.content.Context;

public final class ReviewPrompt {
    public Context context;

    public ReviewPrompt(Context context) {
        this.context = context;
    }

    static void markNeverReview(ReviewPrompt prompt) {
        AppPreferences.getInstance(prompt.context)
                .edit().putBoolean("UserReview.NEVER_REVIEW", true).commit();
    }
}
