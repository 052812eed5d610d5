/*
 * Handles a dialog button by telling the session presenter to disconnect with the flag set to
 * true. Neither the dialog nor the chosen button index changes what happens.
 */
package unnamed;

import android.content.DialogInterface;

import com.norletor.kapp.liveboard.ConnectionLayout;

public final class ConnectAfterDialogClickListener implements DialogInterface.OnClickListener {

    final ConnectionLayout layout;
    final SessionPresenter connectionTask;

    public ConnectAfterDialogClickListener(
            final ConnectionLayout layout, final SessionPresenter connectionTask) {
        this.layout = layout;
        this.connectionTask = connectionTask;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        connectionTask.disconnect(true);
    }

}
