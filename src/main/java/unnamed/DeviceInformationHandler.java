/*
 * Records a received DEVICE_INFORMATION message on the workspace view. If the view was following
 * the host, it leaves that mode, reports sync lost to the listener and disables the workspace
 * view. Render state is refreshed in either case.
 */
package unnamed;

import com.fendevio.protocol.DeviceInformation;
import com.norletor.kapp.workspace.SimpleWorkspaceView;

public final class DeviceInformationHandler implements Runnable {
  final SimpleWorkspaceView view;
  final Message2 item;

  public DeviceInformationHandler(SimpleWorkspaceView simpleworkspaceview, Message2 message2) {
    view = simpleworkspaceview;
    item = message2;
  }

  @Override
  public void run() {
    Logger.d(SimpleWorkspaceView.getLogTag(), "handle DEVICE_INFORMATION: %s", item);
    SimpleWorkspaceView.setDeviceInformation(view, (DeviceInformation) item);

    if(SimpleWorkspaceView.isFollowHost(view)) {
      SimpleWorkspaceView.setFollowHost(view, false);
      SimpleWorkspaceView.getListener(view).onSyncLost();
      SimpleWorkspaceView.getWorkspaceView(view).setEnabled(false);
    }
    SimpleWorkspaceView.refreshRenderState(view);
  }
}
