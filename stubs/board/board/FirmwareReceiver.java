package board;

import com.fendevio.protocol.NewFirmwareData;
import com.fendevio.protocol.NewFirmwareMetadata;
import com.fendevio.protocol.SessionLayer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import server.FirmwareService;
import unnamed.Message2;
import unnamed.MessageType;

/**
 * Stands in for a board's firmware installer on the board link: takes the image the app announces with a
 * NEW_FIRMWARE_METADATA notification by asking for it part by part (NEW_FIRMWARE_DATA requests), checks its MD5 once
 * it is whole and sends the metadata back (a wrong MD5 gets a NEW_FIRMWARE_DATA rejection).
 */
public final class FirmwareReceiver extends SessionLayer.SessionListenerAdapter {
    /** The most a request asks for at once. */
    static final int PART = 4000;
    /** The image announced last, the bytes received of it, whether their MD5 was the announced one (null: not whole). */
    public volatile NewFirmwareMetadata metadata;
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    public volatile Boolean md5Matches;
    /** Counted down when the image is whole or the app rejected a request. */
    public final CountDownLatch done = new CountDownLatch(1);
    private long asked;

    /** Installs on the board's session when the app connects. */
    public FirmwareReceiver(SimulatedBoard board) {
        board.listeners.add(this);
    }

    @Override
    public synchronized Message2 interceptMessage(Message2 message, SessionLayer session) {
        if (message.isType(MessageType.NEW_FIRMWARE_METADATA) && message.getDelivery() == 0) {
            metadata = (NewFirmwareMetadata) message.copy();
            image.reset();
            md5Matches = null;
            asked = 0;
            return nextRequest();
        }
        if (!message.isType(MessageType.NEW_FIRMWARE_DATA) || metadata == null) {
            return null;
        }
        if (message.getDelivery() == 3) {
            done.countDown();
            return null;
        }
        byte[] payload = message.getPayload();
        image.write(payload, 0, payload.length);
        if (image.size() < asked) {
            return null;
        }
        if (image.size() < metadata.getLength()) {
            return nextRequest();
        }
        md5Matches = Arrays.equals(FirmwareService.md5(image.toByteArray()), metadata.getMd5());
        done.countDown();
        return md5Matches ? metadata.copy() : new NewFirmwareData(3);
    }

    private Message2 nextRequest() {
        long offset = asked;
        asked = Math.min(metadata.getLength(), offset + PART);
        return new NewFirmwareData(1).setComponent(metadata.getComponent()).setVersion(metadata.getVersion())
                .setOffset(offset).setLength(asked - offset);
    }
}
