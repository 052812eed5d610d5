/*
 * Adds a stored identifier length to the flag-and-identifier setting, so the payload reads as
 * flags, identifier, then raw value bytes. getIdentifier and getValue both split the payload at 4
 * plus that length. setValue and the overriding setIdentifier keep the length in step with the
 * bytes written.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import java.nio.charset.Charset;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.Revision;

/**
 * Setting holding an identifier of stored length followed by a raw value.
 */
@Revision(version = 1)
public class AppConfigValue extends AppConfigSetting {

    @Override
    public final void appendDescription(final JsonObject output, final Message2.Protocol protocol) {
        super.appendDescription(output, protocol);

        final byte[] buf = getValue();

        output.put("value",
                (buf == null) ? "" : ByteUtils.toEncodedString(buf, 0, buf.length), null);
    }

    public AppConfigValue(final DeviceSetting setting) {
        super(setting);
    }

    private static final int OFFSET_FLAGS2 = 1;

    // Payload offset of the identifier, behind the two header bytes and the flag bytes
    private static final int OFFSET_IDENTIFIER = 4;

    // Identifier length, kept in the low five bits of the second flag byte
    private static final int OFFSET_ID_LENGTH_BITS = OFFSET_FLAGS2;
    private static final int POSITION_ID_LENGTH_BITS = 4;
    private static final int WIDTH_ID_LENGTH_BITS = 5;

    @Override
    public final String getIdentifier() {
        final byte[] buf = setting.getPayload();
        final int start = Math.min(OFFSET_IDENTIFIER, buf.length);
        // The stored length (0 to 31 in five bits) is clamped to the bytes left after index 4. For
        // example, length 5 in a 7-byte payload yields 3 characters.
        final int idChars = Math.min(readBits(OFFSET_ID_LENGTH_BITS, POSITION_ID_LENGTH_BITS, WIDTH_ID_LENGTH_BITS),
                buf.length - start);

        return new String(buf, start, idChars, Charset.forName("ASCII"));
    }

    public final byte[] getValue() {
        final byte[] buf = setting.getPayload();
        // Value bytes start right after the identifier. With a 12-byte payload and length 5 they
        // start at index 9 and number 3; a payload that ends inside the identifier gives an empty
        // array.
        final int bytesIn = Math.min(buf.length,
                OFFSET_IDENTIFIER + readBits(OFFSET_ID_LENGTH_BITS, POSITION_ID_LENGTH_BITS, WIDTH_ID_LENGTH_BITS));
        final int valueBytes = buf.length - bytesIn;
        final byte[] foo = new byte[valueBytes];

        if (valueBytes > 0) {
            ByteUtils.copyBytes(foo, 0, buf, bytesIn, valueBytes);
        }

        return foo;

    }

    public final AppConfigValue setValue(final String value) {
        final byte[] buf = value.getBytes();

        // Calls the parent method directly, because this class's setIdentifier forwards to
        // setValue and would recurse. Rebuilding the payload first means the length is written
        // into the new flag byte.
        super.setIdentifier(value);

        // Uses the same default-charset byte count that the parent's setIdentifier wrote.
        writeBits(OFFSET_ID_LENGTH_BITS, POSITION_ID_LENGTH_BITS, WIDTH_ID_LENGTH_BITS, buf.length);

        return this;
    }

    @Override
    public final AppConfigSetting setIdentifier(final String value) {
        return setValue(value);
    }
}
