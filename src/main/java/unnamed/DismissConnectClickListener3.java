/*
 * Disconnects from the board through the layout's connection when the dialog button is pressed,
 * whatever the dialog or button index.
 */
package unnamed;

import android.content.DialogInterface;

import com.norletor.kapp.liveboard.ConnectionLayout;

public final class DismissConnectClickListener3 implements DialogInterface.OnClickListener {

    final ConnectionLayout layout;

    public DismissConnectClickListener3(final ConnectionLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        layout.connection.disconnectBoard();
    }

}
