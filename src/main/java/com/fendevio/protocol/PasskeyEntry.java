package com.fendevio.protocol;

import java.util.Arrays;

import unnamed.ByteUtils;
import unnamed.Hashes;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.RetainedLevelAnnotation;
import unnamed.RetainedLevelFlag;
import unnamed.RetainedLevelMarker;
import unnamed.Utf8Codec;

/**
 * PASSKEY_ENTRY message. Byte 0 is the specifier: 1 for the connection passkey, 2 for the configuration passkey.
 * A REQUEST carries after it the SHA-256 hash of the passkey (UTF-8) followed by the security exchange fingerprint.
 **/
@RetainedLevelMarker(level = 33)
@RetainedLevelAnnotation(level = 1)
@RetainedLevelFlag(level = 1, enabled = true)
public class PasskeyEntry extends Message2 {

    public PasskeyEntry(int delivery) {
        super(MessageType.PASSKEY_ENTRY, delivery);
    }

    public PasskeyEntry(String passkey, byte[] fingerprint) {
        this(1);
        setPasskey(passkey, fingerprint);
    }

    public PasskeyEntry(int type, int delivery) {
        super(type, delivery);
    }

    public PasskeyEntry(byte[] raw, int offset, int size) {
        super(raw, offset, size);
    }

    public final int getSpecifier() {
        return ByteUtils.readInt(this.data, this.getPayloadOffset(), 1);
    }

    public final PasskeyEntry setSpecifier(int specifier) {
        ByteUtils.writeInt(specifier, this.data, this.getPayloadOffset(), 1);
        return this;
    }

    public final byte[] getHash() {
        return Arrays.copyOfRange(this.data, this.getPayloadOffset() + 1, this.getPayloadOffset() + 33);
    }

    public final PasskeyEntry setPasskey(String passkey, byte[] fingerprint) {
        byte[] key = Utf8Codec.encode(passkey == null ? "" : passkey);
        byte[] input = Arrays.copyOf(key, key.length + (fingerprint == null ? 0 : fingerprint.length));
        if (fingerprint != null) {
            ByteUtils.copyBytes(input, key.length, fingerprint, 0, fingerprint.length);
        }
        ByteUtils.copyBytes(this.data, this.getPayloadOffset() + 1, Hashes.sha256(input), 0, 32);
        return this;
    }

    @Override
    protected final JsonObject addPayloadFields(final JsonObject json, final Protocol protocol) {
        if (protocol != Protocol.WIRELESS) {
            return null;
        }
        if (getPayloadLength() > 0) {
            json.put("specifier", getSpecifier());
        }
        if (getDelivery() == 1) {
            json.put("hash", ByteUtils.toEncodedString(getHash()), null);
        }
        return json;
    }
}
