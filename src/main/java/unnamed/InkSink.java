/*
 * Declares open and close calls plus write for single InkStroke objects.
 */
package unnamed;

public abstract interface InkSink
{
  public abstract void open();
  
  public abstract void write(InkStroke paramInkStroke);
  
  public abstract void close();
}
