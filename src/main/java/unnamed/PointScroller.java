/*
 * Declares scrollToPoint, which returns a Future the caller can wait on.
 */
package unnamed;

import android.graphics.PointF;

import java.util.concurrent.Future;

public abstract interface PointScroller
{
  public abstract Future<Void> scrollToPoint(PointF paramPointF, float paramFloat);
}
