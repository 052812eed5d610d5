package unnamed;

/**
 * Controls the draw loop.
 */
public interface PumpControl {
	/**
	 * Processes all active draws.
	 */
	void pump();

	/**
	 * Queries whether the draw loop is ready to start.
	 * 
	 * Return Value:
	 *<dl>
	 * <dt><b>true</b></dt><dd>The draw loop may start.</dd>
	 * <dt><b>false</b></dt><dd>The draw loop should not start.</dd>
	 * </dl>
	 */
	boolean isReady();
}
