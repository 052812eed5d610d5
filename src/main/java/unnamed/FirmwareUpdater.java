package unnamed;

import com.fendevio.protocol.SessionLayer;

/** A board connection's firmware update over the protocol: the session it goes through and its controller. */
public final class FirmwareUpdater {
    public boolean inProgress;
    public SessionLayer sessionLayer;
    public final FirmwareUpdateManager controller = new FirmwareUpdateManager();
}
