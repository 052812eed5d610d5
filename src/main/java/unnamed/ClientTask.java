package unnamed;

import com.fendevio.protocol.DeviceStatus;
import com.fendevio.protocol.WiFiNetworkLayer;

/** This class runs the client thread of a {@link WiFiNetworkLayer network layer}. */
public final class ClientTask implements Runnable {
    /** The parent {@link WiFiNetworkLayer network layer}. */
    final WiFiNetworkLayer networkLayer;

    /**
     * Creates a client connection task context.
     * @param networkLayer the parent {@link WiFiNetworkLayer network layer}
     */
    public ClientTask(final WiFiNetworkLayer networkLayer) {
        this.networkLayer = networkLayer;
    }

    @Override
    public final void run() {
        try {
            WiFiNetworkLayer.discoverAndConnect(networkLayer);
        }
        catch (final Exception e) {
            DeviceStatus.NetworkStatus.kind.setLevel(this, 65535, e);
            networkLayer.handleFailure(e, "WiFiNetworkLayer.clientThread");
        }
    }
}
