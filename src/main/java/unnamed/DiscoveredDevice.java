package unnamed;

import com.fendevio.protocol.DeviceInformation;

import java.util.ArrayList;

/** A board heard in a discovery announcement packet: the DEVICE_INFORMATION response it carries, or null. */
public final class DiscoveredDevice {
    public final DeviceInformation information;

    public DiscoveredDevice(Packet packet, double signal, JsonObject source) {
        ArrayList<Message2> messages = new ArrayList<>();
        Message2.parseAll(packet.data, packet.getPayloadOffset(), packet.getPayloadLength(), messages);
        DeviceInformation found = null;
        for (Message2 message : messages) {
            if (message.isType(MessageType.DEVICE_INFORMATION) && message.getDelivery() == 2) {
                found = (DeviceInformation) message;
            }
        }
        this.information = found;
    }
}
