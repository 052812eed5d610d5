/*
 * Handles the Cancel button on the connecting screen by logging the press under the layout's tag
 * and then asking the layout's connection to disconnect from the board.
 */
package unnamed;

import android.view.View;

import com.norletor.kapp.liveboard.ConnectingLayout;

/**
 * Disconnect from the board when the Cancel button is pressed.
 */
public final class CancelConnectingClickListener implements View.OnClickListener {

    final ConnectingLayout layout;

    public CancelConnectingClickListener(final ConnectingLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(final View v) {
        Logger.d(ConnectingLayout.getLogTag(layout), "Cancel button pressed");
        layout.connection.disconnectBoard();
    }

}
