package com.fendevio.protocol;

import java.util.Arrays;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.SessionHint;

/**
 * NEW_FIRMWARE_METADATA message: announces a firmware image (and, sent back, ends its transfer).
 * Payload: component (1 byte), version (4), length (4), MD5 of the image (16).
 **/
@SessionHint(level = 25)
public class NewFirmwareMetadata extends Message2 {

    public static final class Limits {
        public static final long MAX_LENGTH = 0xFFFFFFFFL;
    }

    public NewFirmwareMetadata() {
        this(0);
    }

    public NewFirmwareMetadata(int delivery) {
        super(MessageType.NEW_FIRMWARE_METADATA, delivery);
    }

    public NewFirmwareMetadata(int type, int delivery) {
        super(type, delivery);
    }

    public NewFirmwareMetadata(byte[] raw, int offset, int size) {
        super(raw, offset, size);
    }

    public final int getComponent() {
        return ByteUtils.readInt(this.data, this.headerEnd(), 1);
    }

    public final NewFirmwareMetadata setComponent(int component) {
        ByteUtils.writeInt(component, this.data, this.headerEnd(), 1);
        return this;
    }

    public final int getVersion() {
        return ByteUtils.readInt(this.data, this.headerEnd() + 1, 4);
    }

    public final NewFirmwareMetadata setVersion(int version) {
        ByteUtils.writeInt(version, this.data, this.headerEnd() + 1, 4);
        return this;
    }

    public final long getLength() {
        return ByteUtils.readLong(this.data, this.headerEnd() + 5, 4);
    }

    public final NewFirmwareMetadata setLength(long length) {
        ByteUtils.writeLong(length, this.data, this.headerEnd() + 5, 4);
        return this;
    }

    public final byte[] getMd5() {
        return Arrays.copyOfRange(this.data, this.headerEnd() + 9, this.headerEnd() + 25);
    }

    public final NewFirmwareMetadata setMd5(byte[] md5) {
        ByteUtils.copyBytes(this.data, this.headerEnd() + 9, md5, 0, 16);
        return this;
    }

    @Override
    protected final JsonObject addPayloadFields(final JsonObject json, final Protocol protocol) {
        if (protocol != Protocol.WIRELESS) {
            return null;
        }
        json.put("component", getComponent());
        json.put("version", getVersion(), String.format("0x%08x", getVersion()));
        json.put("length", getLength());
        json.put("md5", ByteUtils.toEncodedString(getMd5()), null);
        return json;
    }
}
