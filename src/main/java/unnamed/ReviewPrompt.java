package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public final class ReviewPrompt {
    public Context context;

    public ReviewPrompt(Context context) {
        this.context = context;
    }

    /** Counts a board connection; the start screen may then offer the review (on every 7th, up to 70). */
    public static void onBoardConnected(Context context) {
        SharedPreferences preferences = EncryptedSharedPreferences.getInstance(context);
        preferences.edit().putInt("UserReview.CONNECTION_COUNT", preferences.getInt("UserReview.CONNECTION_COUNT", 0) + 1)
                .putBoolean("UserReview.CAN_REVIEW", true).commit();
    }

    static void markNeverReview(ReviewPrompt prompt) {
        EncryptedSharedPreferences.getInstance(prompt.context)
                .edit().putBoolean("UserReview.NEVER_REVIEW", true).commit();
    }
}
