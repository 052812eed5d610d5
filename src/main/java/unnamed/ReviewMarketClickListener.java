/*
 * Opens the app's market details page with a VIEW intent built from the prompt context's package
 * name, then calls markNeverReview on the prompt.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class ReviewMarketClickListener implements DialogInterface.OnClickListener {
    final unnamed.ReviewPrompt owner;

    public ReviewMarketClickListener(unnamed.ReviewPrompt owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        unnamed.ReviewPrompt prompt = owner;
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse("market://details?id=" + prompt.context.getPackageName()));
        intent.addFlags(1208483840);
        prompt.context.startActivity(intent);
        // Runs only after startActivity returns; if no activity handles the market URI,
        // startActivity throws and this call is skipped.
        unnamed.ReviewPrompt.markNeverReview(owner);
    }
}
