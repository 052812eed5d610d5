/*
 * When the dialog is cancelled, refreshes the connection layout by handing its current
 * layout.state back to onPresentationInfo.
 */
package unnamed;

import android.content.DialogInterface;

import com.norletor.kapp.liveboard.ConnectionLayout;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {

    final ConnectionLayout layout;

    public DialogCancelListener(final ConnectionLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        layout.onPresentationInfo(layout.state);
    }

}
