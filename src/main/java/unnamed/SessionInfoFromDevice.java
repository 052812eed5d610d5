/*
 * Fills the board description of a create-session request from a DeviceInformation message: analog
 * flag, address string as board id, physical width and height, model number and firmware version.
 */
package unnamed;

import com.fendevio.protocol.DeviceInformation;

final class SessionInfoFromDevice extends SessionApiClient.BoardInfo {

	final SharedSessionConnection connection;
	final DeviceInformation deviceInfo;

	SessionInfoFromDevice(SharedSessionConnection connection, DeviceInformation deviceInfo) {
		this.connection = connection;
		this.deviceInfo = deviceInfo;
		this.analog = deviceInfo.getAnalog();
		this.boardId = deviceInfo.getAddressString();
		this.width = deviceInfo.getPhysicalWidth();
		this.height = deviceInfo.getPhysicalHeight();
		this.systemPartNumber = deviceInfo.getModelNumber();
		this.firmwareVersion = deviceInfo.getFirmwareVersion();
	}
}
