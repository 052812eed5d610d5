/*
 * Records the result of a Wi-Fi P2P action request in the manager's discoveryStarted and connected
 * flags.
 */
package unnamed;

import android.net.wifi.p2p.WifiP2pManager;

public final class DiscoveryActionListener implements WifiP2pManager.ActionListener {

    /*package*/final WifiDirectManager manager;

    public DiscoveryActionListener(WifiDirectManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure(int reason) {
        Logger.debug(WifiDirectManager.TAG, "onFailure: %d", reason);
        manager.discoveryStarted = false;

        // A BUSY failure leaves connected as it was, and any other failure reason also clears it.
        if (WifiP2pManager.BUSY != reason) {
            manager.connected = false;
        }
    }

    @Override
    public void onSuccess() {
        Logger.debug(WifiDirectManager.TAG, "onSuccess");
        manager.discoveryStarted = true;
    }
}
