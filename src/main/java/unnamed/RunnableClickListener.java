/*
 * Runs its action on any button click of the dialog. Unlike RunnableCancelListener it has no null
 * check, so action must be non-null.
 */
package unnamed;

import android.content.DialogInterface;

final class RunnableClickListener implements DialogInterface.OnClickListener {
    final unnamed.SharingOptionsFragment owner;

    final Runnable action;

    RunnableClickListener(unnamed.SharingOptionsFragment owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        action.run();
    }
}
