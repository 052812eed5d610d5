/*
 * Runs on each connectivity broadcast, reads the current state once, and calls
 * onConnectivityChanged only for listeners whose last-known state differs. It then records the new
 * state so identical later broadcasts stay silent.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

final class ConnectivityReceiver extends BroadcastReceiver {

    final NetworkConnectivityMonitor monitor;

    ConnectivityReceiver(NetworkConnectivityMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Logger.debug("NetworkConnMonitor", "Received CONNECTIVITY_ACTION intent");

        boolean connected = monitor.isConnected();
        for (Map.Entry<NetworkConnectivityMonitor.ConnectivityListener, NetworkConnectivityMonitor.ListenerState> entry
                : monitor.listeners.entrySet()) {
            // Comparing with the stored state suppresses repeat notifications for a listener that
            // already holds this value.
            if (entry.getValue().connected == connected) {
                continue;
            }

            entry.getKey().onConnectivityChanged(connected);
            entry.getValue().connected = connected;
        }
    }
}
