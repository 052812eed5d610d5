/*
 * Declares animatePoint, which takes a PointF and a float.
 */
package unnamed;

import android.graphics.PointF;

public abstract interface PointAnimator
{
  public abstract void animatePoint(PointF paramPointF, float paramFloat);
}
