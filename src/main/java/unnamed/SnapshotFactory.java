package unnamed;

/**
 * Retrieves snapshot components.
 */
public interface SnapshotFactory {
	/**
	 * Obtains the snapshot writer.
	 * 
	 * Return Value:
	 * The snapshot writer.
	 */
	SnapshotWriter createWriter();

	/**
	 * Obtains the snapshot reader.
	 * 
	 * Return Value:
	 * The snapshot stream opener.
	 */
	StreamOpener createStreamOpener();
}
