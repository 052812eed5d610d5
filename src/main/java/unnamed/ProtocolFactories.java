package unnamed;

import com.norletor.kappprotocol.core.FactoryBridge;
import com.norletor.kappprotocol.core.SnapshotFactoryBridge;

/**
 * Native implementation of the protocol components.
 */
public final class ProtocolFactories {
	static {
		System.loadLibrary("FendeVioProtocol");
	}

	/**
	 * Obtains the object model factory.
	 *
	 * @return A new InputFactory instance.
	 */
	public static InputFactory createFactoryBridge() {
		return new FactoryBridge();
	}

	/**
	 * Obtains the snapshot factory.
	 *
	 * @return A new SnapshotFactory instance.
	 */
	public static SnapshotFactory createSnapshotFactory() {
		return new SnapshotFactoryBridge();
	}
}
