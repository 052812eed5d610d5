/*
 * Adapts an Android MotionEvent to MotionSource. Every method reads the public event field, which
 * must be set before any call. All methods except getPressureWidth pass their call straight to the
 * event.
 */
package unnamed;

import android.view.MotionEvent;

public final class TouchEventSource
  implements MotionSource
{
  public MotionEvent event;
  /**
   * Clamp bounds for getPressureWidth, in the units of the event's touch-major and touch-minor
   * axes.
   */
  private float minWidth = 10.0F;
  private float maxWidth = 600.0F;
  
  @Override
  public final float getHistoricalX(int paramInt1, int paramInt2)
  {
    return this.event.getHistoricalX(paramInt1, paramInt2);
  }
  
  @Override
  public final int getHistorySize()
  {
    return this.event.getHistorySize();
  }
  
  @Override
  public final long getHistoricalEventTime(int paramInt)
  {
    return this.event.getHistoricalEventTime(paramInt);
  }
  
  @Override
  public final float getHistoricalY(int paramInt1, int paramInt2)
  {
    return this.event.getHistoricalY(paramInt1, paramInt2);
  }
  
  @Override
  public final int getPointerCount()
  {
    return this.event.getPointerCount();
  }
  
  @Override
  public final int getPointerId(int paramInt)
  {
    return this.event.getPointerId(paramInt);
  }
  
  @Override
  public final float getX(int paramInt)
  {
    return this.event.getX(paramInt);
  }
  
  @Override
  public final long getEventTime()
  {
    return this.event.getEventTime();
  }
  
  @Override
  public final float getY(int paramInt)
  {
    return this.event.getY(paramInt);
  }
  
  @Override
  public final int getActionMasked()
  {
    return this.event.getActionMasked();
  }
  
  @Override
  public final int getActionIndex()
  {
    return this.event.getActionIndex();
  }
  
  @Override
  public final int getToolType(int paramInt)
  {
    return this.event.getToolType(paramInt);
  }
  
  @Override
  public final float getPressureWidth(int paramInt)
  {
    // Takes the larger of touch major and minor and clamps it to [10, 600]. For example, major 4
    // and minor 3 give 10, major 900 gives 600, and major 25 with minor 30 gives 30. It reads only
    // current, not historical, values.
    return Math.min(Math.max(Math.max(this.event.getTouchMajor(paramInt), this.event.getTouchMinor(paramInt)), this.minWidth), this.maxWidth);
  }
}
