package unnamed;

/**
 * Creates the protocol components.
 */
public interface ProtocolFactory {
	/**
	 * Obtains the pen tool manager.
	 * 
	 * Return Value:
	 * The pen tool.
	 */
	PenTool createSource();

	/**
	 * Obtains the drawing sink.
	 * 
	 * Return Value:
	 * The drawing sink.
	 */
	SelectionSource createSink();

	/**
	 * Obtains the pump controller.
	 * 
	 * Return Value:
	 * The pump controller.
	 */
	PumpControl createPumpControl();

	/**
	 * Obtains the session handle.
	 * 
	 * Return Value:
	 * The session handle.
	 */
	ProtocolConnector createSessionHandle();
}
