/*
 * Runs an optional action when the dialog is cancelled, for example by the back key or
 * DialogCancelListener2's button; a null action makes cancelling a no-op.
 */
package unnamed;

import android.content.DialogInterface;

final class RunnableCancelListener implements DialogInterface.OnCancelListener {
    final unnamed.SharingOptionsFragment owner;

    final Runnable action;

    RunnableCancelListener(unnamed.SharingOptionsFragment owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (action != null)
            action.run();
    }
}
