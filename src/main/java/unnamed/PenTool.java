package unnamed;

import java.io.InputStream;

/**
 * Delivers ink messages to be drawn by the engine.
 */
public interface PenTool {
	/**
	 * Opens a data stream for reading.
	 * 
	 * Return Value:
	 * The input stream.
	 */
	InputStream openStream();

	/**
	 * Flag indicating whether the input source has data ready for reading.
	 * 
	 * Return Value:
	 *<dl>
	 * <dt><b>true</b></dt><dd>The data source has data ready.</dd>
	 * <dt><b>false</b></dt><dd>The data source has no data ready at the time of this call.</dd>
	 * </dl>
	 */
	boolean hasMore();

	/**
	 * Release the stream data source.
	 */
	void close();
}
