/*
 * A broadcast receiver that turns the four Wi-Fi P2P system broadcasts into updates on a shared
 * WifiDirectManager. A P2P state change sets its discovering flag; a peer change or a connected
 * network triggers asynchronous requestPeers or requestConnectionInfo calls, whose results go to
 * listener objects built with this receiver; a this-device change records the device status in
 * state and leaves enabled true only when that status is CONNECTED. Static accessors let code
 * outside the receiver reach the manager and the peer timer, and cancel a timer without a null
 * check.
 */
package com.norletor.kapp.updater.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Timer;

import unnamed.ConnectionInfoListener;
import unnamed.Logger;
import unnamed.PeersAvailableListener;
import unnamed.WifiDirectManager;

public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

    /**
     * Shared manager whose discovering, enabled and state fields this receiver writes; its inner
     * manager and channel are used for the P2P requests.
     */
    private WifiDirectManager manager;
    private Context context;

    private Timer discoveryTimer = null;
    private Timer peerTimer = null;

    private boolean discoveryActive = false;

    // number of times to retry connecting
    private int retryCount = 0;
    // retry limit on connection failures
    private int maxRetries = 0;

    public WiFiDirectBroadcastReceiver(WifiDirectManager manager, Context context) {
        super();
        Logger.info("WiFiDirectReceiver", "created new receiver");
        this.context = context;
        this.manager = manager;
    }

    public static WifiDirectManager getManager(WiFiDirectBroadcastReceiver receiver) {
        return receiver.manager;
    }

    /**
     * Acts only on the timer passed in, and skips a null one; cancel discards scheduled tasks and
     * purge removes them from the timer's queue.
     */
    public static void cancelTimer(WiFiDirectBroadcastReceiver receiver, Timer timer) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    public static Timer getPeerTimer(WiFiDirectBroadcastReceiver receiver) {
        return receiver.peerTimer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Check to see if Wi-Fi P2P is enabled
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                Logger.debug("WiFiDirectReceiver", "P2P state WIFI_P2P_STATE_ENABLED changed - %d", state);
                manager.discovering = true;
            } else {
                Logger.debug("WiFiDirectReceiver", "P2P state WIFI_P2P_STATE_ENABLED changed - %d", state);
                manager.discovering = false;
            }
            Logger.debug("WiFiDirectReceiver", "P2P state changed - %d", state);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // The request is skipped when the inner WifiP2pManager is null; the peer list arrives
            // later through the listener, not in this call.
            if (manager.manager != null) {
                manager.manager.requestPeers(manager.channel, new PeersAvailableListener(this));
            }

            Logger.debug("WiFiDirectReceiver", "P2P peers changed");
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // EXTRA_NETWORK_INFO must be present; connection info is requested only when the
            // network is connected, so a disconnect is ignored here.
            if (((NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO)).isConnected()) {
                if (manager.manager != null) {
                    manager.manager.requestConnectionInfo(manager.channel, new ConnectionInfoListener(this));
                }
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            // device is used without a null check, so EXTRA_WIFI_P2P_DEVICE must be present.
            WifiP2pDevice device = (WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            int peer_status = device.status;

            Logger.debug("WiFiDirectReceiver", "Peer status: %d", peer_status);

            // enabled is cleared first and set back only for CONNECTED, so every other status
            // leaves it false.
            if (manager != null) {
                manager.enabled = false;
                manager.state = peer_status;
            }

            // Apart from CONNECTED, each case only logs the status.
            switch (peer_status) {
                case WifiP2pDevice.CONNECTED:
                    Logger.debug("WiFiDirectReceiver", "Peer status : CONNECTED");
                    if (manager != null) {
                        manager.enabled = true;
                    }
                    break;

                case WifiP2pDevice.AVAILABLE:
                    Logger.debug("WiFiDirectReceiver", "Peer status : AVAILABLE");
                    break;

                case WifiP2pDevice.FAILED:
                    Logger.debug("WiFiDirectReceiver", "Peer status : FAILED");
                    break;

                case WifiP2pDevice.INVITED:
                    Logger.debug("WiFiDirectReceiver", "Peer status : INVITED");
                    break;

                case WifiP2pDevice.UNAVAILABLE:
                    Logger.debug("WiFiDirectReceiver", "Peer status : UNAVAILABLE");
                    break;

                default:
                    Logger.debug("WiFiDirectReceiver", "Peer status : Unknown");
                    break;
            }
        }
    }
}
