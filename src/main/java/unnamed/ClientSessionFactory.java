package unnamed;

import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.TransportLayer;
import com.norletor.kapp.boardinterface.ClientPresentationLayer;

/** Makes the session layer of a board connection: one that feeds the client presentation layer. */
public final class ClientSessionFactory extends SessionLayer.SessionLayerFactory {
    private final ClientPresentationLayer presentation;

    public ClientSessionFactory(ClientPresentationLayer presentation) {
        this.presentation = presentation;
    }

    @Override
    public SessionLayer createSession(TransportLayer transport) {
        return presentation.new PacketTrackingSession(transport);
    }
}
