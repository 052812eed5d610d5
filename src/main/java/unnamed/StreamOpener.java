package unnamed;

import java.io.InputStream;

/**
 * Opens input streams for strokes during snapshots.
 */
public interface StreamOpener {
	/**
	 * Obtains an input stream for the stroke.
	 * 
	 * Arguments:
	 * stroke -- The stroke.
	 * 
	 * Return Value:
	 * The NWB input stream.
	 */
	InputStream openStream(InkStroke stroke);
}
