/*
 * Button handler that does nothing. Unlike the other review buttons it never calls
 * markNeverReview, so the prompt's state is left unchanged.
 */
package unnamed;

import android.content.DialogInterface;

public final class ReviewDismissListener implements DialogInterface.OnClickListener {
    final unnamed.ReviewPrompt owner;

    public ReviewDismissListener(unnamed.ReviewPrompt owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
