/*
 * Answers the reconnect confirmation dialog. It records the confirmation with the sanitized last
 * scanned QR data, host URL and session, resets the connection layout, then disconnects through
 * the session presenter with true.
 */
package unnamed;

import android.content.DialogInterface;

import com.norletor.kapp.liveboard.ConnectionLayout;

/**
 * Log the choice, reset the layout and disconnect when the dialog button is pressed.
 */
public final class ConfirmReconnectClickListener implements DialogInterface.OnClickListener {

    final ConnectionLayout layout;
    final SessionPresenter connectionTask;

    public ConfirmReconnectClickListener(
            final ConnectionLayout layout, final SessionPresenter connectionTask) {
        this.layout = layout;
        this.connectionTask = connectionTask;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The layout state is read here, before onReset runs, so the event carries the values in
        // place when the button was pressed.
        AnalyticsEventLogger.trackReconnectConfirmed(
                null, StringValidator.sanitize(AppUtils.getLastScannedQrData()),
                layout.state.hostUrl, layout.state.session);
        layout.onReset();
        connectionTask.disconnect(true);
    }

}
