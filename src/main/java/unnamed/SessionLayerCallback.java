package unnamed;

import com.fendevio.protocol.SessionLayer;

/** A {@link MessageQueue} callback context for a {@link SessionLayer}. */
public final class SessionLayerCallback implements MessageQueue2.Callback {
    /** The reference to a {@link SessionLayer session}. */
    final SessionLayer session;

    /**
     * Creates a callback context on behalf of a {@link SessionLayer session}.
     * @param session the {@link SessionLayer session}.
     */
    public SessionLayerCallback(SessionLayer session) {
        this.session = session;
    }
}
