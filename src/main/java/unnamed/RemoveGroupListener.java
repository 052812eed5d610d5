package unnamed;

import android.net.wifi.p2p.WifiP2pManager;

/** Told whether the Wi-Fi Direct group with the board was removed after an upload. */
public final class RemoveGroupListener implements WifiP2pManager.ActionListener {

    /*package*/final WifiDirectManager manager;

    public RemoveGroupListener(WifiDirectManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess() {
        Logger.debug(WifiDirectManager.TAG, "group removed");
        manager.connected = false;
    }

    @Override
    public void onFailure(int reason) {
        Logger.debug(WifiDirectManager.TAG, "removeGroup onFailure: %d", reason);
    }
}
