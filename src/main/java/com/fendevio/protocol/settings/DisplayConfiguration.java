/*
 * Decodes a display configuration setting from the bytes of a DeviceSetting into JSON fields.
 * appendDescription first adds the superclass description, then reads every value at a fixed
 * offset past setting.headerEnd() + 2: an 8-byte identifier, two unsigned 2-byte sizes, eight
 * signed 3-byte envelope extents, and a length-prefixed list of 3-byte margins. Sizes and extents
 * are tenths of a millimetre, shown with one decimal. The offset constants at the bottom build on
 * each other, so changing one field's size shifts every field after it.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import java.util.Locale;

import unnamed.AddressCodec;
import unnamed.ByteUtils;
import unnamed.IdentifierParser;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.PayloadLengthCodec;
import unnamed.Revision;
import unnamed.SettingDescriptor;

/**
 * Display identifier, physical size, envelope extents in tenths of a millimetre and optional margins.
 */
@Revision(version = 31)
public class DisplayConfiguration extends SettingDescriptor {

    @Override
    public final void appendDescription(final JsonObject output, final Message2.Protocol protocol) {
        // The base description is kept, and this method only adds display fields to it.
        super.appendDescription(output, protocol);

        final long raw = ByteUtils.readLong(setting.data, setting.headerEnd() + 2 + OFFSET_DISPLAY_ID, SIZE_DISPLAY_ID);

        // Identifiers up to 2^48 - 1 get the IdentifierParser label plus the AddressCodec text.
        // Larger values, such as 0x1000000000000, are shown as plain hex.
        if (raw <= 0xFFFFFFFFFFFFL) { // fits in 48 bits
            final AddressCodec addressCodec = new AddressCodec(raw);
            final String label = IdentifierParser.format(addressCodec.toLong(), 48);

            output.put("identifier", raw, String.format(Locale.ROOT, "%s %s", label, addressCodec.toString()));

        } else {
            output.put("identifier", raw, String.format(Locale.ROOT, "0x%x", raw));
        }

        final int width = ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_DISPLAY_SIZE, SIZE_DISPLAY_SIZE);
        // The width is an unsigned 2-byte value in tenths, so a stored 1234 is shown as "123.4
        // mm"; the height is read the same way from the next 2 bytes.
        output.put("physicalWidth", width, String.format(Locale.ROOT, "%1.1f mm", width / 10.0));

        final int height = ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_DISPLAY_SIZE + SIZE_DISPLAY_SIZE, SIZE_DISPLAY_SIZE);
        output.put("physicalHeight", height, String.format(Locale.ROOT, "%1.1f mm", height / 10.0));

        // Extents are read signed, so a stored -25 shows as "-2.5 mm". The eight extents start at
        // offset 14 and each one follows the previous by SIZE_ENVELOPE = 3 bytes.
        final int leftmost = ByteUtils.readSignedInt(setting.data, setting.headerEnd() + 2 + OFFSET_ENVELOPE, SIZE_ENVELOPE);
        output.put("leftmost", leftmost, String.format(Locale.ROOT, "%1.1f mm", leftmost / 10.0));

        final int rightmost = ByteUtils.readSignedInt(setting.data, setting.headerEnd() + 2 + OFFSET_ENVELOPE + SIZE_ENVELOPE, SIZE_ENVELOPE);
        output.put("rightmost", rightmost, String.format(Locale.ROOT, "%1.1f mm", rightmost / 10.0));

        final int narrowest = ByteUtils.readSignedInt(setting.data, setting.headerEnd() + 2 + OFFSET_ENVELOPE + 2 * SIZE_ENVELOPE, SIZE_ENVELOPE);
        output.put("narrowest", narrowest, String.format(Locale.ROOT, "%1.1f mm", narrowest / 10.0));

        final int widest = ByteUtils.readSignedInt(setting.data, setting.headerEnd() + 2 + OFFSET_ENVELOPE + 3 * SIZE_ENVELOPE, SIZE_ENVELOPE);
        output.put("widest", widest, String.format(Locale.ROOT, "%1.1f mm", widest / 10.0));

        final int topmost = ByteUtils.readSignedInt(setting.data, setting.headerEnd() + 2 + OFFSET_ENVELOPE + 4 * SIZE_ENVELOPE, SIZE_ENVELOPE);
        output.put("topmost", topmost, String.format(Locale.ROOT, "%1.1f mm", topmost / 10.0));

        final int bottommost = ByteUtils.readSignedInt(setting.data, setting.headerEnd() + 2 + OFFSET_ENVELOPE + 5 * SIZE_ENVELOPE, SIZE_ENVELOPE);
        output.put("bottommost", bottommost, String.format(Locale.ROOT, "%1.1f mm", bottommost / 10.0));

        final int shortest = ByteUtils.readSignedInt(setting.data, setting.headerEnd() + 2 + OFFSET_ENVELOPE + 6 * SIZE_ENVELOPE, SIZE_ENVELOPE);
        output.put("shortest", shortest, String.format(Locale.ROOT, "%1.1f mm", shortest / 10.0));

        final int tallest = ByteUtils.readSignedInt(setting.data, setting.headerEnd() + 2 + OFFSET_ENVELOPE + 7 * SIZE_ENVELOPE, SIZE_ENVELOPE);
        output.put("tallest", tallest, String.format(Locale.ROOT, "%1.1f mm", tallest / 10.0));

        // Margins start at offset 38, right after the 24 envelope bytes, and remaining counts the
        // payload bytes from that point on.
        final int bytesIn = setting.headerEnd() + 2 + OFFSET_MARGINS;
        final int remaining = setting.getPayloadLength() - 2 - OFFSET_MARGINS;
        final int nbytes = PayloadLengthCodec.readLength(setting.data, bytesIn, remaining);
        // the length prefix takes two bytes for lengths of 96 and more
        final int bias = nbytes < 96 ? 1 : 2;
        final int[] margins;

        {
            // The count is bounded both by the prefix and by the bytes actually present after it,
            // then capped at four. With nbytes 9, remaining 20 and bias 1, min(9, 19) / 3 gives 3
            // margins. With nbytes 20 and remaining 12, 11 / 3 also gives 3.
            final int length = Math.min(4, (Math.min(nbytes, remaining - bias) / SIZE_MARGIN));

            if (length > 0) {

                margins = new int[length];

                for (int n = 0; n < length; ++n) {
                    margins[n] = ByteUtils.readInt(setting.data, bytesIn + bias + n * SIZE_MARGIN, SIZE_MARGIN);
                }

            } else {
                // A zero or negative count leaves margins null, so the "margins" key is left out
                // instead of being written empty.
                margins = null;
            }
        }

        if (margins != null) {
            output.put("margins", margins, null);
        }
    }

    public DisplayConfiguration(final DeviceSetting setting) {
        super(setting);
    }

    private static final int SIZE_MARGIN = 3;
    private static final int OFFSET_DISPLAY_ID = 2;
    private static final int SIZE_DISPLAY_ID = 8;
    private static final int SIZE_DISPLAY_SIZE = 2;
    // The size fields follow the identifier
    private static final int OFFSET_DISPLAY_SIZE = OFFSET_DISPLAY_ID + SIZE_DISPLAY_ID;
    private static final int SIZE_ENVELOPE = 3;
    private static final int SIZE_ENVELOPES = 8 * SIZE_ENVELOPE;
    private static final int OFFSET_ENVELOPE = OFFSET_DISPLAY_SIZE + 2 * SIZE_DISPLAY_SIZE;
    /**
     * This resolves to 38: 2 bytes before the identifier, plus 8 identifier bytes, 4 size bytes
     * and 24 envelope bytes.
     */
    private static final int OFFSET_MARGINS = OFFSET_ENVELOPE + SIZE_ENVELOPES;
}
