/*
 * Runnable that tells the listener of the view reached through the tap listener that the canvas
 * was resized.
 */
package unnamed;

import com.norletor.kapp.workspace.SimpleWorkspaceView;

public final class TapRunner implements Runnable {
  final SimpleWorkspaceView.TapListener listener;
  
  public TapRunner(SimpleWorkspaceView.TapListener taplistener) {
    listener = taplistener;
  }

  @Override
  public void run() {
    SimpleWorkspaceView.getListener(listener.view).onCanvasResized();
  }
}
