/*
 * Adds an error flag and trailing image bytes to the camera segment address printed by
 * CameraSegment. The parent prints its fields only for the wireless protocol, but errorFlag and
 * data here are added for any protocol.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.Revision;

/**
 * Camera segment carrying an error flag and the segment's image data.
 */
@Revision(version = 4)
public class CameraData extends CameraSegment {

    @Override
    public final void appendDescription(final JsonObject output, final Message2.Protocol protocol) {
        super.appendDescription(output, protocol);

        output.put("errorFlag", ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_ERROR_FLAG, SIZE_ERROR_FLAG));

        // For example, a payload length of 20 gives 14 data bytes after the two leading bytes and
        // four fixed ones. A length under 6 gives none.
        final byte[] buf = new byte[Math.max(0, setting.getPayloadLength() - 2 - OFFSET_DATA)];
        if (buf.length > 0) {
            ByteUtils.copyBytes(buf, 0, setting.data, setting.headerEnd() + 2 + OFFSET_DATA, buf.length);
        }

        output.put("data", ByteUtils.toEncodedString(buf), null);

    }

    public CameraData(final DeviceSetting setting) {
        super(setting);
    }

    /**
     * Follows the three address bytes that CameraSegment reads at offsets 0 to 2.
     */
    private static final int OFFSET_ERROR_FLAG = 3;
    private static final int SIZE_ERROR_FLAG = 1;

    private static final int OFFSET_DATA = OFFSET_ERROR_FLAG + SIZE_ERROR_FLAG;
}
