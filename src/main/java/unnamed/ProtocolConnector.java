package unnamed;

/** The session handle of the protocol components. */
public interface ProtocolConnector {
}
