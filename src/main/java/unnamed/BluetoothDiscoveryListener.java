/*
 * Relays Bluetooth discovery callbacks to static handlers on BluetoothNetworkLayerBase, passing
 * the stored base as the first argument so each handler knows which layer the event belongs to.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

import com.fendevio.protocol.android.BluetoothNetworkLayerBase;

/**
 * handle callbacks from bluetooth discovery
 */
public final class BluetoothDiscoveryListener implements BluetoothDiscovery.DiscoveryListener {

    /**
     * parent
     */
    final BluetoothNetworkLayerBase base;

    /**
     * Constructor
     */
    public BluetoothDiscoveryListener(BluetoothNetworkLayerBase base) {
        this.base = base;
    }

    @Override
    public final void onDeviceFound(BluetoothDevice device) {
        BluetoothNetworkLayerBase.onDeviceFound(base, device);
    }

    @Override
    public final void onError(PairingAddress address, int code) {
        // The fourth argument is always null from this listener.
        BluetoothNetworkLayerBase.onError(base, address, code, null);
    }

}
