package board;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;

import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Stands in for the phone's Wi-Fi P2P service (WifiP2pManager) where Robolectric's shadow has no radio: discovery finds
 * the boards in range, a connection makes the board at that address the group owner on loopback, and the service's
 * broadcasts (peers changed, this device and connection changed) go to the app as the system sends them.
 */
public final class WifiDirectRadio extends WifiP2pManager {
    /** The boards in range, by their P2P device address. */
    public final ArrayList<WifiP2pDevice> inRange = new ArrayList<>();
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean announced;

    public WifiDirectRadio(Context context) {
        super(null);
        this.context = context;
    }

    /** A board in range with the given P2P address. */
    public WifiDirectRadio board(String deviceAddress) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = deviceAddress;
        device.status = WifiP2pDevice.AVAILABLE;
        inRange.add(device);
        return this;
    }

    @Override
    public void discoverPeers(Channel channel, ActionListener listener) {
        succeed(listener);
        if (!inRange.isEmpty() && !announced) { // the list changed: the service says so once
            announced = true;
            context.sendBroadcast(new Intent(WIFI_P2P_PEERS_CHANGED_ACTION));
        }
    }

    @Override
    public void requestPeers(Channel channel, PeerListListener listener) {
        WifiP2pDeviceList peers = new WifiP2pDeviceList(new ArrayList<>(inRange));
        main.post(() -> listener.onPeersAvailable(peers));
    }

    @Override
    public void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
        for (WifiP2pDevice device : inRange) {
            if (device.deviceAddress.equals(config.deviceAddress) && config.groupOwnerIntent == 0) {
                succeed(listener);
                WifiP2pDevice self = new WifiP2pDevice();
                self.status = WifiP2pDevice.CONNECTED;
                context.sendBroadcast(new Intent(WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(EXTRA_WIFI_P2P_DEVICE, self));
                context.sendBroadcast(new Intent(WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(EXTRA_NETWORK_INFO,
                        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)));
                return;
            }
        }
        if (listener != null) {
            main.post(() -> listener.onFailure(ERROR));
        }
    }

    @Override
    public void requestConnectionInfo(Channel channel, ConnectionInfoListener listener) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress(); // the board is the group owner
        main.post(() -> listener.onConnectionInfoAvailable(info));
    }

    @Override
    public void removeGroup(Channel channel, ActionListener listener) {
        succeed(listener);
    }

    private void succeed(ActionListener listener) {
        if (listener != null) {
            main.post(listener::onSuccess);
        }
    }
}
