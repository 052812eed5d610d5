/*
 * Reads and edits a setting payload made of two flag bytes followed by an ASCII identifier, and
 * writes both values into a JSON description. readBits and writeBits work on one payload byte at
 * headerEnd() + 2 + offset, and the session flag accessors go through them. getIdentifier and
 * setIdentifier work on the whole array from getPayload, where the flag bytes are at index 2 and 3
 * and the identifier starts at index 4.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import java.nio.charset.Charset;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.Revision;
import unnamed.SettingDescriptor;

/**
 * Setting holding two flag bytes followed by an ASCII identifier.
 */
@Revision(version = 2)
public class AppConfigSetting extends SettingDescriptor {

    /**
     * getIdentifier is dispatched dynamically, so in AppConfigValue this description gets that
     * class's length-limited identifier. Unlike the other settings, no protocol check is made
     * here.
     */
    @Override
    public void appendDescription(final JsonObject output, final Message2.Protocol protocol) {
        super.appendDescription(output, protocol);

        output.put("identifier", getIdentifier(), null);
        output.put("sessionOnly", isSessionOnly());
    }

    public AppConfigSetting(final DeviceSetting setting) {
        super(setting);
    }

    /**
     * Reads the single byte at payload offset offset, counted from headerEnd() + 2, so offset 0 is
     * the first flag byte. It then hands position and width straight to ByteUtils.getBits.
     */
    protected final int readBits(final int offset, final int position, final int width) {
        final int bias = 2 + offset;

        return ByteUtils.getBits(ByteUtils.readInt(setting.data, setting.headerEnd() + bias, 1), position, width);
    }

    /**
     * Does a read-modify-write of one byte: only the field is replaced with value, so the other
     * bits in that byte survive. Returns this so calls can be chained.
     */
    protected final AppConfigSetting writeBits(final int offset, final int position, final int width, final int value) {
        final int bias = 2 + offset;

        ByteUtils.writeInt(ByteUtils.setBits(
                ByteUtils.readInt(setting.data, setting.headerEnd() + bias, 1), value, position, width),
                setting.data, setting.headerEnd() + bias, 1);

        return this;
    }

    private static final int SIZE_FLAGS = 2;
    private static final int OFFSET_FLAGS1 = 0;

    // Payload offset of the identifier, behind the two header bytes and the flag bytes
    private static final int OFFSET_IDENTIFIER = 4;

    public String getIdentifier() {
        final byte[] buf = setting.getPayload();
        // Clamping start to the buffer length makes a payload shorter than four bytes give an
        // empty identifier rather than an out-of-range read. For example, a 10-byte payload yields
        // 6 characters.
        final int start = Math.min(OFFSET_IDENTIFIER, buf.length);
        return new String(buf, start,
                buf.length - start,
                Charset.forName("ASCII"));
    }

    public AppConfigSetting setIdentifier(final String id) {
        final byte[] src = id.getBytes();
        // The identifier is encoded with the platform default charset, while getIdentifier decodes
        // it as ASCII. The new buffer holds the two flag bytes and then the identifier bytes.
        final byte[] dst = new byte[SIZE_FLAGS + src.length];

        // keep the current flag bytes in front of the new identifier
        final int flagBytes = Math.max(0, Math.min(SIZE_FLAGS, setting.getPayloadLength() - 2));
        // With a payload length of 3 only the first flag byte is copied and the second stays zero.
        // With 2 or less, both stay zero because the new array starts zeroed.
        if (flagBytes > 0) {
            ByteUtils.copyBytes(dst, 0, setting.getPayload(), 2, flagBytes);
        }

        ByteUtils.copyBytes(dst, SIZE_FLAGS, src, 0, src.length);

        setting.setPayload(dst, dst.length);

        return this;
    }

    public final AppConfigSetting setSessionOnly(final boolean isSessionOnly) {
        // Touches only bit 7 of the first flag byte; writeBits keeps the rest of that byte.
        return writeBits(OFFSET_FLAGS1, 7, 1, isSessionOnly ? 1 : 0);
    }

    public final boolean isSessionOnly() {
        return readBits(OFFSET_FLAGS1, 7, 1) != 0;
    }
}
