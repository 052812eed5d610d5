package unnamed;

public abstract class Storage
{
	// ---- constructors ----
	
	protected Storage() { }
	
	// ---- methods ----
	
	/**
	 * Writes data.
	 * @param buffer The buffer.
	 * @param offset The offset.
	 * @param length The length of the data to write.
	 */
	public abstract void write(final byte[] buffer, final int offset, final int length) throws java.io.IOException;
	
	
	/**
	 * Gets the length of the storage.
	 * @return length of this storage.
	 */
	public abstract long length();
			
	
	/**
	 * Truncates the storage.
	 * @param size The new size of the storage.
	 */
	public abstract void truncate(final long size) throws java.io.IOException;
	
	
	/**
	 * Moves the position and returns the resulting position.
	 */
	public abstract long seek(final long value, final int whence);
}
