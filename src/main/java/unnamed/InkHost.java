/*
 * Exposes an ink stream source and accepts an InkSinkAdapter to use.
 */
package unnamed;

public abstract interface InkHost
{
  public abstract InkStreamSource getInkStream();
  
  public abstract void setInkSink(InkSinkAdapter paramInkSinkAdapter);
}
