/*
 * Button handler that only calls markNeverReview on its prompt, which is the same call the market
 * button makes after opening the store page.
 */
package unnamed;

import android.content.DialogInterface;

public final class ReviewNeverClickListener implements DialogInterface.OnClickListener {
    final unnamed.ReviewPrompt owner;

    public ReviewNeverClickListener(unnamed.ReviewPrompt owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        unnamed.ReviewPrompt.markNeverReview(owner);
    }
}
