package unnamed;

import java.io.InputStream;

/**
 * Writes input streams into a snapshot.
 */
public interface SnapshotWriter {
	/**
	 * Starts a snapshot session.
	 */
	void begin();

	/**
	 * Writes an input stream to the data sink.
	 * 
	 * Arguments:
	 * 	input -- The data input.
	 */
	void write(InputStream input);

	/**
	 * Ends the snapshot session.
	 */
	void end();

	/**
	 * Returns a snapshot object model.
	 * 
	 * Return Value:
	 * The adapter.
	 */
	InkSinkAdapter getSnapshot();
}
