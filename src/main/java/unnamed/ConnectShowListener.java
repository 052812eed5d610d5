/*
 * Runs when the manual-connect dialog appears and disables its positive button, which can only be
 * fetched once the dialog is shown. The fragment's onTextChanged later re-enables the button for a
 * valid entry.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

final class ConnectShowListener implements DialogInterface.OnShowListener {
    final ManualConnectDialogFragment fragment;

    ConnectShowListener(ManualConnectDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onShow(final DialogInterface dialog) {
        final Button button = fragment.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(false);
    }
}
