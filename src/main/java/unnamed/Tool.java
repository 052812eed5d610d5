/*
 * Declares setActive, which takes a flag, and a separate activate call.
 */
package unnamed;

public abstract interface Tool
{
  public abstract void setActive(boolean paramBoolean);
  
  public abstract void activate();
}
