/*
 * Abstracts the parts of a touch event that TouchSample.fromEvent reads: pointer count, ids,
 * positions and tool types, times, the masked action and its index, historical samples, and a
 * touch size from getPressureWidth. TouchEventSource implements it over a MotionEvent.
 */
package unnamed;

public abstract interface MotionSource
{
  public abstract float getHistoricalX(int paramInt1, int paramInt2);
  
  public abstract int getHistorySize();
  
  public abstract long getHistoricalEventTime(int paramInt);
  
  public abstract float getHistoricalY(int paramInt1, int paramInt2);
  
  public abstract int getPointerCount();
  
  public abstract int getPointerId(int paramInt);
  
  public abstract float getX(int paramInt);
  
  public abstract long getEventTime();
  
  public abstract float getY(int paramInt);
  
  public abstract int getActionMasked();
  
  public abstract int getActionIndex();
  
  public abstract int getToolType(int paramInt);
  
  public abstract float getPressureWidth(int paramInt);
}
