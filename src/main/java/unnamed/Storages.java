package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class Storages
{
	/**
	 * This class implements a random access file based storage.
	 * I/O errors are rethrown unchecked.
	 */
	public static final class FileStorage extends Storage 
	{
		// ---- fields ----
		
		private RandomAccessFile file;

		  // ---- methods ----
		  
		  /**
		   * Constructor for the java file storage.
		   * @param randomAccessFile The file to use for read/write.
		   */
		  public FileStorage(final RandomAccessFile randomAccessFile) 
		  {
		    this.file = randomAccessFile;
		  }

		  
		  /**
		   * Writes to the file at the current file pointer.
		   * @param buffer The buffer.
		   * @param offset The offset.
		   * @param size The size to write.
		   */
		  @Override
		  public void write(byte[] buffer, int offset, int size) 
		  {
		    try { file.write(buffer, offset, size); }
		    catch (final IOException e1) 
		    {
		        throw sneakyThrow(e1);
		    }
		  }

		  
		  /**
		   * Gets the length of the file.
		   * @return length of this file.
		   */
		  @Override
		  public long length() 
		  {
			  try { return file.length(); }
			    catch (IOException localIOException) 
			    {
			    	throw sneakyThrow(localIOException);
		    	}
		  }

		  
		  /**
		   * Truncates the file.
		   * @param paramLong The position to where to truncate the stream.
		   */
		  @Override
		  public void truncate(final long paramLong) 
		  {
			  try { file.setLength(paramLong); }
		    	catch (IOException localIOException) 
				{
		    		throw sneakyThrow(localIOException);
				}
		  }

		  
		  /**
		   * Puts the file position at the beginning of the file.
		   * @param offset Ignored.
		   * @param mode Ignored.
		   * @return The position of the file.
		   */
		  @Override
		  public long seek(final long offset, final int mode) 
		  {
			  try 
			  {
				  file.seek(0L);
		      return file.getFilePointer();
			  }
		    
			  catch (IOException localIOException) 
			  {
				  throw sneakyThrow(localIOException);
		    	}
		  }
		  
		  
		  /**
		   * Rethrows the given exception without declaring it.
		   */
		  @SuppressWarnings("unchecked")
		  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
		  {
			  throw (T)thrown;
		  }
		}

}
