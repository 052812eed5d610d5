/*
 * Turns on the Bluetooth adapter when the dialog button is clicked, then registers a new
 * SessionPresenter.BluetoothListener with the shared BluetoothMonitor. It posts a notifier on the
 * monitor's handler, schedules the same listener on the main handler and refreshes the connection.
 */
package unnamed;

import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;

import com.norletor.kapp.liveboard.ConnectionLayout;

/**
 * Enable Bluetooth and begin waiting for it before reconnecting to the board.
 */
public final class BluetoothEnableClickListener implements DialogInterface.OnClickListener {

    final ConnectionLayout layout;

    public BluetoothEnableClickListener(final ConnectionLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final SessionPresenter connection = layout.connection;
        Logger.d(SessionPresenter.TAG, "reconnectBoardWithBluetoothEnabled");
        final BluetoothMonitor monitor = BluetoothMonitor.Provider.get();
        ((BluetoothManager) monitor.context.getSystemService("bluetooth")).getAdapter().enable();
        // Replaces any earlier listener held by the presenter, so the instance registered below is
        // also the one scheduled after the delay.
        connection.bluetoothListener = connection.new BluetoothListener((byte) 0);
        final SessionPresenter.BluetoothListener waiter = connection.bluetoothListener;
        // Map.put returns the previous value for the key, so the assertion requires that this
        // listener was not already registered. It starts with a false state.
        Asserts.assertNull(null, monitor.listeners.put(waiter, monitor.new ListenerState(false)));
        monitor.handler.post(new BluetoothStateNotifier(monitor));
        // Give up waiting after ten seconds.
        connection.mainHandler.postDelayed(connection.bluetoothListener, 10000L);
        connection.refresh();
    }

}
