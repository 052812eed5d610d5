/*
 * Positive-button handler of the manual-connect dialog: it passes the text field's current
 * contents to the listener the fragment took from its activity in onAttach.
 */
package unnamed;

import android.content.DialogInterface;

final class ConnectClickListener implements DialogInterface.OnClickListener {
    final ManualConnectDialogFragment fragment;

    ConnectClickListener(ManualConnectDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        fragment.listener.onConnect(fragment.textEntry.getText().toString());
    }
}
