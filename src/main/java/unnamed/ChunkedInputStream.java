/*
 * Reads a collection of Message2 chunks as one byte stream, taking each chunk's data from its own
 * offset for its length before moving to the next chunk.
 */
package unnamed;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

public final class ChunkedInputStream
  extends InputStream
{
  private Message2 current = null;
  private int offset = 0;
  private final Iterator<Message2> chunks;
  
  public ChunkedInputStream(Collection<Message2> paramCollection)
  {
    // A null collection gives a stream that returns -1 from the first read.
    if (paramCollection != null) {
      this.chunks = paramCollection.iterator();
    } else {
      this.chunks = null;
    }
  }
  
  @Override
  public final int read()
  {
    if (this.chunks == null) {
      return -1;
    }
    if (this.current == null)
    {
      if (!this.chunks.hasNext()) {
        return -1;
      }
      this.current = this.chunks.next();
      // A null element ends the stream even if more chunks follow it.
      if (this.current == null) {
        return -1;
      }
    }
    int b = this.current.data[this.current.offset + this.offset++];
    if (this.offset >= this.current.length)
    {
      this.current = null;
      this.offset = 0;
    }
    // Maps a signed byte to 0..255 as read() requires, e.g. -1 becomes 255 and 100 stays 100.
    return (b + 256) % 256;
  }
}
