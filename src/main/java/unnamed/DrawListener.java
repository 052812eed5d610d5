/*
 * Callback interface for drawing touches with start, move and end notifications; only onTouchMove
 * carries values.
 */
package unnamed;

public abstract interface DrawListener
{
  public abstract void onTouchStart();
  
  public abstract void onTouchMove(int paramInt1, int paramInt2, int paramInt3, float paramFloat1, float paramFloat2, long paramLong, float paramFloat3);
  
  public abstract void onTouchEnd();
}
