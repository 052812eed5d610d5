/*
 * Wraps Android's Wi-Fi P2P service for finding and reaching the board. The constructor registers
 * interest in the four P2P broadcasts and opens a channel on the main looper, with itself as the
 * channel listener. discoverPeers and channel recovery both go through that channel. findDevice
 * searches the peers list for the board whose Wi-Fi MAC the session presenter reports. The many
 * public flags, such as discovering, ready, state and receiverRegistered, are plain fields that
 * other code reads and sets.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.fendevio.protocol.DeviceInformation;

import java.util.ArrayList;

public class WifiDirectManager implements WifiP2pManager.ChannelListener {

    public static final String TAG = WifiDirectManager.class.getSimpleName();

    public final IntentFilter intentFilter = new IntentFilter();

    /**
     * Static, so one value is shared by every instance.
     */
    public static WifiP2pInfo groupInfo;

    public boolean discovering = false;

    public WifiP2pManager manager;

    public WifiP2pManager.Channel channel;

    public Context context;

    public BroadcastReceiver receiver = null;

    public PeersUpdatedListener peersListener;

    public DeviceSelectionListener deviceSelectionListener;

    public ConnectionCallback connectionCallback;

    /**
     * Set on the first channel loss so that only one re-initialize is attempted; once true, later
     * losses are only logged.
     */
    private boolean channelRecovering = false;

    public boolean receiverRegistered = false;

    boolean connected = false;

    public boolean enabled = false;

    public boolean ready = false;

    public int state = -1;

    ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

    public boolean discoveryStarted = false;

    public interface ConnectionCallback {
        void onConnected();
    }

    public interface PeersUpdatedListener {
        void onPeersUpdated();
    }

    public interface DeviceSelectionListener {

    }

    public WifiDirectManager(Context context) {
        this.context = context;
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        manager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Callbacks for this channel run on the main thread because the main looper is passed in.
        channel = manager.initialize(this.context, this.context.getMainLooper(), this);
    }

    public final WifiP2pDevice findDevice() {
        WifiP2pDevice predefinedDeviceFound = null;
        DeviceInformation deviceInformation = SessionPresenter.getInstance().buildPresentationInfo()
                .boardInfo;

        if (deviceInformation != null) {
            Logger.info(TAG,
                    "looking for: %s", deviceInformation.getWifiMacAddress());
            // Each peer is taken as the candidate and cleared again unless its address matches.
            // The result is therefore the first matching peer, or null when nothing matches, the
            // list is empty or board information is missing.
            for (WifiP2pDevice newDevice : peers) {
                predefinedDeviceFound = newDevice;
                // A connected peer is only logged here; it gets no preference in the match.
                if (newDevice.status == WifiP2pDevice.CONNECTED) {
                    Logger.debug(TAG,
                            "Device: %s, connected: %s",
                            newDevice.deviceName, true);
                }

                // Both sides are lowercased, and the board MAC is used from its fourth character
                // on. For example "AA:BB:CC:DD:EE:FF" yields "bb:cc:dd:ee:ff", which matches a
                // peer address "12:bb:cc:dd:ee:ff".
                if (newDevice.deviceAddress.toLowerCase().
                        contains(deviceInformation.getWifiMacAddress()
                                .toString().substring(3).toLowerCase())) {
                    Logger.debug(TAG, "found: %s", newDevice);
                    break;
                }
                predefinedDeviceFound = null;
            }
        } else {
            Logger.info(TAG, "device information is null, check connection to board");
        }

        return predefinedDeviceFound;
    }

    public final void unregister(Context context) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; in that case the flag below is left unchanged.
        context.unregisterReceiver(this.receiver);
        receiverRegistered = false;
    }

    public final void discoverPeers(WifiP2pManager.ActionListener listener) {
        manager.discoverPeers(channel, listener);
    }

    @Override
    public void onChannelDisconnected() {
        if (manager != null && !channelRecovering) {
            Logger.warn(TAG, "Channel lost. Trying again");
            channelRecovering = true;
            // The new channel replaces the old one with the same context, looper and listener, so
            // a further loss calls this method again.
            channel = manager.initialize(context, context.getMainLooper(), this);
        } else {
            Logger.info(TAG, "Severe! Channel is probably lost premanently. Try Disable/Re-Enable P2P.");
        }
    }
}
