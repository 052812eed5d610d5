/*
 * Copies each new peer list into the manager and notifies the manager's peers listener if one is
 * set. It then calls discoverPeers(null) again, so each update is followed by another discovery
 * request.
 */
package unnamed;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import com.norletor.kapp.updater.wifidirect.WiFiDirectBroadcastReceiver;

import java.util.ArrayList;
import java.util.Collection;

public final class PeersAvailableListener implements WifiP2pManager.PeerListListener {

    /*package*/final WiFiDirectBroadcastReceiver receiver;

    public PeersAvailableListener(WiFiDirectBroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        Logger.info("WiFiDirectReceiver", "peers updated");
        WifiDirectManager manager = WiFiDirectBroadcastReceiver.getManager(receiver);
        Collection<WifiP2pDevice> list = peers.getDeviceList();

        // The framework's collection is copied into a new ArrayList, so manager.peers holds its
        // own list and is replaced, not changed in place, on each update.
        manager.peers = new ArrayList<WifiP2pDevice>(list);

        if (manager.peersListener != null) {
            new ArrayList<WifiP2pDevice>(manager.peers);
            manager.peersListener.onPeersUpdated();
        }
        WiFiDirectBroadcastReceiver.getManager(receiver).discoverPeers(null);
    }
}
