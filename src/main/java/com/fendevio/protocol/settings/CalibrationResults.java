/*
 * Describes a calibration result setting for the wireless protocol only. A two-byte segment number
 * sits at payload offset 0, and every byte after it is reported as encoded data.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.Revision;
import unnamed.SettingDescriptor;

/**
 * Calibration result segment: segment number followed by opaque data.
 */
@Revision(version = 2)
public class CalibrationResults extends SettingDescriptor {

    @Override
    public final void appendDescription(final JsonObject output, final Message2.Protocol protocol) {
        if (protocol == Message2.Protocol.WIRELESS) {
            output.put("segmentNumber", ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_SEGMENT_NUMBER, SIZE_SEGMENT_NUMBER));

            // The data length is the payload length minus the two leading bytes and the segment
            // number. For example, a length of 10 gives 6 bytes, and anything under 4 gives an
            // empty array.
            final int length = Math.max(0, setting.getPayloadLength() - 2 - OFFSET_DATA);
            final byte[] buf = new byte[length];
            if (length > 0) {
                ByteUtils.copyBytes(buf, 0, setting.data, setting.headerEnd() + 2 + OFFSET_DATA, length);
            }

            output.put("data", ByteUtils.toEncodedString(buf), null);
        }
    }

    public CalibrationResults(final DeviceSetting setting) {
        super(setting);
    }

    private static final int OFFSET_SEGMENT_NUMBER = 0;
    private static final int SIZE_SEGMENT_NUMBER = 2;

    private static final int OFFSET_DATA = OFFSET_SEGMENT_NUMBER + SIZE_SEGMENT_NUMBER;
}
