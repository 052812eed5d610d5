/*
 * Performs the same comparison as the broadcast receiver, but as a posted Runnable. addListener
 * schedules it so a new listener's default state is corrected against the real one.
 */
package unnamed;

import java.util.Map;

final class ConnectivityRefreshTask implements Runnable {

    final NetworkConnectivityMonitor monitor;

    ConnectivityRefreshTask(NetworkConnectivityMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void run() {

        boolean connected = monitor.isConnected();
        for (Map.Entry<NetworkConnectivityMonitor.ConnectivityListener, NetworkConnectivityMonitor.ListenerState> entry
                : monitor.listeners.entrySet()) {
            // A listener whose default already matches gets no call.
            if (entry.getValue().connected == connected) {
                continue;
            }

            entry.getKey().onConnectivityChanged(connected);
            entry.getValue().connected = connected;
        }
    }
}
