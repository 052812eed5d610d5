package unnamed;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.DeviceStatus;

/** A BoardConnection.BoardEventListener that ignores every event; subclasses take the ones they need. */
public class BoardEventAdapter implements BoardConnection.BoardEventListener {
    @Override public void onBoardConnected(DeviceInformation deviceInformation) {}
    @Override public void onConnectionLost() {}
    @Override public void onBoardInUse() {}
    @Override public void onBoardNotSupported() {}
    @Override public void onFailedWithError() {}
    @Override public void onBoardConnectionLost() {}
    @Override public void onPoweredOffOrOutOfRange() {}
    @Override public void onBluetoothDisabled() {}
    @Override public void onWorkspaceRejected() {}
    @Override public void onConnectionHealthChanged(boolean healthy) {}
    @Override public void onNonPancanBoard() {}
    @Override public void onDisconnectedAtBoard() {}
    @Override public void onDeviceStatus(DeviceStatus deviceStatus) {}
}
