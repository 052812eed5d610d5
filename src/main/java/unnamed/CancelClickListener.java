/*
 * Negative-button handler for AlertDialogHelper's dialog: it clears the shared dialog field, then
 * runs the optional callback if one was given.
 */
package unnamed;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final Runnable onCancel;

    CancelClickListener(Runnable onCancel) {
        this.onCancel = onCancel;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        AlertDialogHelper.dialog = null;
        if (onCancel != null) {
            onCancel.run();
        }
    }
}
