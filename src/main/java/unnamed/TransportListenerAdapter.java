package unnamed;

import com.fendevio.protocol.TransportLayer;
import com.fendevio.protocol.android.BluetoothNetworkLayerBase;

/**
 * forwards transport events to the bluetooth network layer
 */
public final class TransportListenerAdapter implements Transport.TransportListener {

    /**
     * network layer base - parent connection
     */
    final BluetoothNetworkLayerBase base;

    /**
     * Constructor
     */
    public TransportListenerAdapter(BluetoothNetworkLayerBase base) {
        this.base = base;
    }

    @Override
    public final Object create(int length) {
        // the requested length is not used; the size is always 100
        return BluetoothNetworkLayerBase.create(base, 100, false);
    }

    @Override
    public final void send(Object connection, byte[] packet) {
        BluetoothNetworkLayerBase.send(base, (TransportLayer)connection, packet);
    }

    @Override
    public final void release(Object connection) {
        BluetoothNetworkLayerBase.release(base, (TransportLayer)connection);
    }

    @Override
    public final void onError(PairingAddress address, int code) {
        BluetoothNetworkLayerBase.onError(base, address, code, null);
    }

}
