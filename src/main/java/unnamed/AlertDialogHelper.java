/*
 * Shows one confirmation dialog at a time and keeps it in a static field so that a later call or a
 * button listener can clear it. showConfirmDialog first dismisses any dialog still held. It then
 * builds a new one whose positive button runs the given Runnable through DeleteClickListener and
 * whose negative button uses CancelClickListener, and both listeners reset the shared field to
 * null.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norletor.kapp.R;

public final class AlertDialogHelper {
    /**
     * Shared with DeleteClickListener and CancelClickListener, which set it to null on click; null
     * means no dialog is held.
     */
    static AlertDialog dialog = null;

    public static void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public static void showConfirmDialog(Context context, int dialogtitle, int dialogmessage,
                                         int positiveBtnText, int negativeBtnText,
                                         Runnable onDeleteClicked) {

        // Closes any earlier dialog first, so only one confirmation is open and the field never
        // points at a stale one.
        dismissDialog();

        // apply OK Clicked Listeners
        DialogInterface.OnClickListener onOkButtonClickListener = new DeleteClickListener(onDeleteClicked);
        // Apply Cancel clicked Listener
        DialogInterface.OnClickListener onCancelButtonClickListener = new CancelClickListener(null);

        dialog = new AlertDialog.Builder(context)
                .setTitle(dialogtitle)
                .setMessage(dialogmessage)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.delete, onOkButtonClickListener)
                .setNegativeButton(android.R.string.cancel, onCancelButtonClickListener)
                .show();

        // Set after show(), so neither the back key nor a tap outside can close the dialog; only a
        // button closes it, and the button listeners clear the field.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }
}
