/*
 * Handles Wi-Fi P2P connection info for the receiver's manager. When the info has a group owner
 * address and the receiver has a manager, it marks the manager connected and stores the info in
 * the static groupInfo. It then notifies the manager's connection callback, if one is set, and
 * cancels the receiver's peer timer. In any other case it only logs.
 */
package unnamed;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.norletor.kapp.updater.wifidirect.WiFiDirectBroadcastReceiver;

public final class ConnectionInfoListener implements WifiP2pManager.ConnectionInfoListener {

    /*package*/final WiFiDirectBroadcastReceiver receiver;

    public ConnectionInfoListener(WiFiDirectBroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        Logger.debug("WiFiDirectReceiver",
                "connection info: %s, direct manager: %s",
                info,
                WiFiDirectBroadcastReceiver.getManager(receiver));
        if (info != null && info.groupOwnerAddress != null &&
                WiFiDirectBroadcastReceiver.getManager(receiver) != null) {
            // connected is set before the callback runs, so onConnected already sees the new
            // state.
            WiFiDirectBroadcastReceiver.getManager(receiver).connected = true;

            WifiDirectManager manager = WiFiDirectBroadcastReceiver.getManager(receiver);
            WifiDirectManager.groupInfo = info;

            if (manager.connectionCallback != null) {
                manager.connectionCallback.onConnected();
            }

            WiFiDirectBroadcastReceiver.cancelTimer(receiver, WiFiDirectBroadcastReceiver.getPeerTimer(receiver));
        }
    }
}
