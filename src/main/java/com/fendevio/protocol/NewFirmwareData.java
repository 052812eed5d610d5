package com.fendevio.protocol;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.RetainedLevelAnnotation;
import unnamed.RetainedLevelMarker;

/**
 * NEW_FIRMWARE_DATA message. A REQUEST asks for a part of a firmware image: component (1 byte), version (4),
 * offset (4), length (4). A RESPONSE carries image bytes as its whole payload.
 **/
@RetainedLevelMarker(level = 13)
@RetainedLevelAnnotation(enabled = true)
public class NewFirmwareData extends Message2 {

    public NewFirmwareData(int delivery) {
        super(MessageType.NEW_FIRMWARE_DATA, delivery);
    }

    public NewFirmwareData(int type, int delivery) {
        super(type, delivery);
    }

    public NewFirmwareData(byte[] raw, int offset, int size) {
        super(raw, offset, size);
    }

    private void requireRequest() {
        if (getDelivery() != 1) {
            throw new IllegalStateException("Fields of NEW_FIRMWARE_DATA are only available when delivery is REQUEST.");
        }
    }

    public final int getComponent() {
        requireRequest();
        return ByteUtils.readInt(this.data, this.headerEnd(), 1);
    }

    public final NewFirmwareData setComponent(int component) {
        requireRequest();
        ByteUtils.writeInt(component, this.data, this.headerEnd(), 1);
        return this;
    }

    public final int getVersion() {
        requireRequest();
        return ByteUtils.readInt(this.data, this.headerEnd() + 1, 4);
    }

    public final NewFirmwareData setVersion(int version) {
        requireRequest();
        ByteUtils.writeInt(version, this.data, this.headerEnd() + 1, 4);
        return this;
    }

    public final long getOffset() {
        requireRequest();
        return ByteUtils.readLong(this.data, this.headerEnd() + 5, 4);
    }

    public final NewFirmwareData setOffset(long offset) {
        requireRequest();
        ByteUtils.writeLong(offset, this.data, this.headerEnd() + 5, 4);
        return this;
    }

    public final long getLength() {
        requireRequest();
        return ByteUtils.readLong(this.data, this.headerEnd() + 9, 4);
    }

    public final NewFirmwareData setLength(long length) {
        requireRequest();
        ByteUtils.writeLong(length, this.data, this.headerEnd() + 9, 4);
        return this;
    }

    /** Makes the given bytes the payload of a RESPONSE. */
    public final NewFirmwareData setData(byte[] source, int offset, int length) {
        setPayload(source, offset, length, true);
        return this;
    }

    @Override
    protected final JsonObject addPayloadFields(final JsonObject json, final Protocol protocol) {
        if (protocol != Protocol.WIRELESS) {
            return null;
        }
        if (getDelivery() == 1) {
            json.put("component", getComponent());
            json.put("version", getVersion(), String.format("0x%08x", getVersion()));
            json.put("offset", getOffset());
            json.put("length", getLength());
        } else {
            json.put("length", getPayloadLength());
        }
        return json;
    }
}
