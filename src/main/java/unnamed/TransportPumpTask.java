package unnamed;

import com.fendevio.protocol.TransportLayer;

import java.util.ConcurrentModificationException;

/** This class provides a class encapsulating a {@link TransportLayer#pumpWindow(TransportLayer) pump window call}. */
public final class TransportPumpTask implements Runnable {
    /** The {@link TransportLayer transport layer} instance that this task executes on. */
    final TransportLayer transportLayer;

    /**
     * Constructs a task that executes on the specified {@link TransportLayer transport layer} instance.
     * @param transportLayer the {@link TransportLayer transport layer} instance
     */
    public TransportPumpTask(final TransportLayer transportLayer) {
        this.transportLayer = transportLayer;
    }

    @Override
    public final void run() {
        // catches {@code ConcurrentModificationException} exceptions ...
        try {
            TransportLayer.pumpWindow(transportLayer);
        }
        catch (final ConcurrentModificationException e) {
            e.printStackTrace(System.err);
        }
    }
}
