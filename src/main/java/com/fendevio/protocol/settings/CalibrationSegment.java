/*
 * Adds the two-byte segment number at payload offset 0, read from headerEnd() + 2, to the JSON
 * description, but only for the wireless protocol. Any other protocol leaves the output untouched.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.Revision;
import unnamed.SettingDescriptor;

/**
 * Calibration segment identified by its segment number.
 */
@Revision(version = 2)
public class CalibrationSegment extends SettingDescriptor {

    @Override
    public final void appendDescription(final JsonObject output, final Message2.Protocol protocol) {
        if (protocol == Message2.Protocol.WIRELESS) {
            output.put("segmentNumber", ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_SEGMENT_NUMBER, SIZE_SEGMENT_NUMBER));
        }
    }

    public CalibrationSegment(final DeviceSetting setting) {
        super(setting);
    }

    private static final int OFFSET_SEGMENT_NUMBER = 0;
    private static final int SIZE_SEGMENT_NUMBER = 2;
}
