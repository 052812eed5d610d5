/*
 * Supplies an InkStroke through its one method, openInk.
 */
package unnamed;

public abstract interface InkStreamSource
{
  public abstract InkStroke openInk();
}
