package com.fendevio.protocol;

import java.util.Arrays;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.RetainedLevelAnnotation;
import unnamed.RetainedLevelMarker;

/**
 * SECURITY_EXCHANGE message. Byte 0 is the part number (1 to 3). A REQUEST carries 86 bytes of the exchange
 * data after it; the RESPONSE to part 3 carries the 32-byte SHA-256 fingerprint of the exchange payload.
 **/
@RetainedLevelMarker(level = 87)
@RetainedLevelAnnotation(level = 1, enabled = true)
public class SecurityExchange extends Message2 {

    public SecurityExchange(int delivery) {
        super(MessageType.SECURITY_EXCHANGE, delivery);
    }

    public SecurityExchange(int type, int delivery) {
        super(type, delivery);
    }

    public SecurityExchange(byte[] raw, int offset, int size) {
        super(raw, offset, size);
    }

    public final int getPartNumber() {
        return ByteUtils.readInt(this.data, this.getPayloadOffset(), 1);
    }

    /** Sets the part number; a RESPONSE to part 3 grows to hold the hash. */
    public final SecurityExchange setPartNumber(int partNumber) {
        if (getDelivery() == 2 && partNumber == 3 && getPayloadLength() < 33) {
            setPayload(Arrays.copyOf(getPayload(), 33), 0, 33, true);
        }
        ByteUtils.writeInt(partNumber, this.data, this.getPayloadOffset(), 1);
        return this;
    }

    public final byte[] getPartData() {
        return Arrays.copyOfRange(this.data, this.getPayloadOffset() + 1, this.getPayloadOffset() + 87);
    }

    public final boolean hasHash() {
        return getDelivery() == 2 && getPayloadLength() >= 33;
    }

    public final byte[] getHash() {
        return hasHash() ? Arrays.copyOfRange(this.data, this.getPayloadOffset() + 1, this.getPayloadOffset() + 33) : null;
    }

    @Override
    protected final JsonObject addPayloadFields(final JsonObject json, final Protocol protocol) {
        if (protocol != Protocol.WIRELESS) {
            return null;
        }
        if (getDelivery() == 1 || getDelivery() == 2) {
            json.put("partNumber", getPartNumber());
        }
        if (hasHash()) {
            json.put("hash", ByteUtils.toEncodedString(getHash()), null);
        }
        return json;
    }
}
