/*
 * Whenever the dialog is dismissed, for any reason including cancel, refreshes the connection
 * layout by passing layout.state back to onPresentationInfo.
 */
package unnamed;

import android.content.DialogInterface;

import com.norletor.kapp.liveboard.ConnectionLayout;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    final ConnectionLayout layout;

    public DialogDismissListener(final ConnectionLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        layout.onPresentationInfo(layout.state);
    }

}
