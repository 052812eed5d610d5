package unnamed;

import com.fendevio.protocol.DeviceStatus;
import com.fendevio.protocol.WiFiNetworkLayer;

import java.util.Locale;

/** This class runs the client stream socket loop for a {@link PairingAddress pairing address}. */
public final class ClientStreamTask implements Runnable {
    /** The parent {@link WiFiNetworkLayer network layer} that runs a client stream socket loop. */
    final WiFiNetworkLayer networkLayer;

    /** The paired endpoint. */
    final PairingAddress endpoint;

    /**
     * Creates a background task context used for direct client streams.
     * @param networkLayer the parent {@link WiFiNetworkLayer network layer}
     * @param endpoint the paired device address
     */
    public ClientStreamTask(final WiFiNetworkLayer networkLayer, final PairingAddress endpoint) {
        this.networkLayer = networkLayer;
        this.endpoint = endpoint;
    }

    @Override
    public final void run() {
        try {
            WiFiNetworkLayer.readStreamLoop(networkLayer, endpoint);
       }
       catch (final Exception e) {
            DeviceStatus.NetworkStatus.kind.setLevel(this, 65535, e);
            networkLayer.handleFailure(e, String.format(Locale.ROOT, "WiFiNetworkLayer.clientStreamSocketThread(%s)", endpoint));
       }
    }
}
