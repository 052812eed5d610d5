package unnamed;

import com.fendevio.protocol.NullMessage;
import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.TransportLayer;

/** A board connection's firmware update over the protocol: the session it goes through and its controller. */
public final class FirmwareUpdater extends SessionLayer.SessionListenerAdapter {
    public boolean inProgress;
    public SessionLayer sessionLayer;
    public final FirmwareUpdateManager controller = new FirmwareUpdateManager();

    // the board's firmware messages go to the controller; a request it answers (the chunks go out as the link is ready)
    @Override
    public Message2 interceptMessage(Message2 message, SessionLayer session) {
        controller.onNewFirmwareReceived(message);
        return message.getDelivery() == 1 ? NullMessage.INSTANCE : null;
    }

    @Override
    public void onReadyToSend(SessionLayer session, TransportLayer transport, int packets) {
        controller.sendPendingMessages(session, transport, packets);
    }
}
