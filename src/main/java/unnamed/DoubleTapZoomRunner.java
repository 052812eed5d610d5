/*
 * Waits on a future whose Boolean result picks the reaction to a double tap: true zooms the
 * workspace canvas with a factor of 5 around the stored x and y, and false only refreshes render
 * state.
 */
package unnamed;

import android.graphics.PointF;

import com.norletor.kapp.workspace.SimpleWorkspaceView;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class DoubleTapZoomRunner implements Runnable {
  final SimpleWorkspaceView.DoubleTapListener listener;
  final Future pending;
  final float x;
  final float y;

  public DoubleTapZoomRunner(SimpleWorkspaceView.DoubleTapListener doubletaplistener, Future future, float f, float f1) {
      listener = doubletaplistener;
      pending = future;
      x = f;
      y = f1;
  }


    @Override
    public void run() {
        try {
            // get() blocks the running thread until the future completes, and the cast requires
            // the future to yield a Boolean.
            Boolean onStrokeTap = (Boolean)pending.get();
            if(onStrokeTap.booleanValue()) {
            	SimpleWorkspaceView.getWorkspaceCanvas(listener.view).zoomAt(new PointF(x, y), Float.valueOf(5F));
            } else {
                SimpleWorkspaceView.refreshRenderState(listener.view);
            }
        } catch (InterruptedException | ExecutionException e) {
            Asserts.assertNotNull(null, null);
        }
    }
}
