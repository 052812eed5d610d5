/*
 * Input side of the backend: gives the ink sink and the tool, takes a timestamp provider, and has
 * a start call.
 */
package unnamed;

import com.norletor.enw.whiteboardlite.ITimestampProvider;

public abstract interface InputHost
{
  public abstract InkSink getInkController();
  
  public abstract void setTimestampProvider2(ITimestampProvider paramITimestampProvider);
  
  public abstract Tool getTool();
  
  public abstract void start();
}
