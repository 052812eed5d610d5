/*
 * Flattens a MotionSource event into parallel arrays with one row per sample: x, y, pointer id,
 * time, action, tool type and pressure width. fromEvent first writes every historical batch,
 * pointer by pointer, with action 2 (MotionEvent ACTION_MOVE). It then writes the current values,
 * either for all pointers or only for the acting pointer.
 */
package unnamed;

public final class TouchSample
{
  public float[] xs;
  public float[] ys;
  public int[] pointerIds;
  public long[] timestamps;
  public int[] actions;
  public int[] toolTypes;
  public float[] pressures;
  
  /**
   * All seven arrays get the same length, so one index addresses one sample across them.
   */
  public TouchSample(int paramInt)
  {
    this.xs = new float[paramInt];
    this.ys = new float[paramInt];
    this.pointerIds = new int[paramInt];
    this.timestamps = new long[paramInt];
    this.actions = new int[paramInt];
    this.toolTypes = new int[paramInt];
    this.pressures = new float[paramInt];
  }
  
  public static TouchSample fromEvent(MotionSource paramMotionSource, boolean paramBoolean, int paramInt1, int paramInt2)
  {
    int historySize = paramMotionSource.getHistorySize();
    int pointerCount = paramMotionSource.getPointerCount();
    int lastCount;
    // a pointer going down or up (5/6) only reports the acting pointer
    if ((paramMotionSource.getActionMasked() != 6) && (paramMotionSource.getActionMasked() != 5)) {
      lastCount = pointerCount;
    } else {
      lastCount = 1;
    }
    // Example: 3 historical batches with 2 pointers give 3*2+2 = 8 rows for a move, but 3*2+1 = 7
    // for a pointer up or down.
    TouchSample localTouchSample = new TouchSample(historySize * pointerCount + lastCount);
    int index = 0;
    for (int n = 0; n < historySize; n++)
    {
      long l3 = paramMotionSource.getHistoricalEventTime(n);
      for (int i4 = 0; i4 < pointerCount; i4++)
      {
        localTouchSample.xs[index] = paramMotionSource.getHistoricalX(i4, n);
        localTouchSample.ys[index] = paramMotionSource.getHistoricalY(i4, n);
        localTouchSample.timestamps[index] = l3;
        localTouchSample.actions[index] = 2;
        // The width comes from the current event for every historical row, because MotionSource
        // has no historical touch-size getter.
        localTouchSample.pressures[index] = paramMotionSource.getPressureWidth(i4);
        localTouchSample.pointerIds[index] = paramMotionSource.getPointerId(i4);
        localTouchSample.toolTypes[index] = paramMotionSource.getToolType(i4);
        index++;
      }
    }
    long l1 = paramMotionSource.getEventTime();
    if (lastCount == 1)
    {
      // getActionIndex picks the acting pointer, so this single row holds that pointer's id and
      // position.
      int actionIndex = paramMotionSource.getActionIndex();
      localTouchSample.xs[index] = paramMotionSource.getX(actionIndex);
      localTouchSample.ys[index] = paramMotionSource.getY(actionIndex);
      localTouchSample.timestamps[index] = l1;
      localTouchSample.actions[index] = paramMotionSource.getActionMasked();
      localTouchSample.pressures[index] = paramMotionSource.getPressureWidth(actionIndex);
      localTouchSample.pointerIds[index] = paramMotionSource.getPointerId(actionIndex);
      localTouchSample.toolTypes[index] = paramMotionSource.getToolType(actionIndex);
    }
    else
    {
      for (int i4 = 0; i4 < pointerCount; i4++)
      {
        localTouchSample.xs[index] = paramMotionSource.getX(i4);
        localTouchSample.ys[index] = paramMotionSource.getY(i4);
        localTouchSample.timestamps[index] = l1;
        localTouchSample.actions[index] = paramMotionSource.getActionMasked();
        localTouchSample.pressures[index] = paramMotionSource.getPressureWidth(i4);
        localTouchSample.pointerIds[index] = paramMotionSource.getPointerId(i4);
        localTouchSample.toolTypes[index] = paramMotionSource.getToolType(i4);
        index++;
      }
    }
    return localTouchSample;
  }
}
