/*
 * Cancels the dialog on any button click; cancelling rather than dismissing also fires any cancel
 * listener set on the dialog.
 */
package unnamed;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnClickListener {
    final unnamed.SharingOptionsFragment owner;

    DialogCancelListener2(unnamed.SharingOptionsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
