package unnamed;

import java.io.InputStream;

/**
 * Consumes ink data.
 */
public interface SelectionSource {
	/**
	 * Starts a batch of writes.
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
	 * Ends a batch of writes.
	 */
	void end();
}
