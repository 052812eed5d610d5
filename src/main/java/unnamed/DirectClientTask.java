package unnamed;

import com.fendevio.protocol.DeviceStatus;
import com.fendevio.protocol.WiFiNetworkLayer;

import java.util.Locale;

/** This class opens a direct client connection to a pairing address. */
public final class DirectClientTask implements Runnable {
    /** The parent {@link WiFiNetworkLayer network layer}. */
    final WiFiNetworkLayer networkLayer;

    /** The paired device address. */
    final PairingAddress endpoint;

    /**
     * Creates a direct client connection task context.
     * @param networkLayer the parent {@link WiFiNetworkLayer network layer}
     * @param endpoint the paired endpoint's address
     */
    public DirectClientTask(final WiFiNetworkLayer networkLayer, final PairingAddress endpoint) {
        this.networkLayer = networkLayer;
        this.endpoint = endpoint;
    }

    @Override
    public final void run() {
        try {
            WiFiNetworkLayer.openStreamConnection(networkLayer, endpoint);
        }
        catch (final Exception e) {
            DeviceStatus.NetworkStatus.kind.setLevel(this, 65535, e);
            networkLayer.handleFailure(e, String.format(Locale.ROOT, "WiFiNetworkLayer.directClientConnectionThread(%s)", endpoint));
       }
    }
}
