/*
 * Main-thread task that applies a device-information message to the layout. The mode switch is
 * shown only for non-analog devices, and the viewport lock follows the device's sharing-disabled
 * flag.
 */
package unnamed;

import com.fendevio.protocol.DeviceInformation;
import com.norletor.kapp.liveboard.LiveBoardLayout;

final class DeviceInfoRunnable implements Runnable {
    final MessageQueueRunnable owner;
    final Message2 message;

    DeviceInfoRunnable(MessageQueueRunnable owner, Message2 message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void run() {
        // The cast holds because the queue loop posts this only for DEVICE_INFORMATION messages.
        DeviceInformation deviceInformation = (DeviceInformation) this.message;
        LiveBoardLayout.getBottomBar(owner.layout).setSwitchModeVisible(!deviceInformation.getAnalog());
        LiveBoardLayout.setViewportLocked(owner.layout, deviceInformation.getDisableSharing());
    }
}
