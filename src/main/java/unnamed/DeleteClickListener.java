/*
 * Positive-button handler for AlertDialogHelper's dialog: it clears the shared dialog field and
 * then runs the confirm callback, which must not be null.
 */
package unnamed;

import android.content.DialogInterface;

final class DeleteClickListener implements DialogInterface.OnClickListener {
    final Runnable onConfirm;

    DeleteClickListener(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        AlertDialogHelper.dialog = null;
        onConfirm.run();
    }
}
