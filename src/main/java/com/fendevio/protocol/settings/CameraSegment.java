/*
 * Decodes a three-byte image segment address into JSON for the wireless protocol. One byte packs
 * the data type and camera number, the next packs the raster row and sub-frame, and the third is
 * the segment number. The private readBits reads one byte at headerEnd() + 2 + offset and extracts
 * a bit field; each getter passes its own offset, top bit position and width. CameraData calls
 * appendDescription first and appends its fields after it.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import java.util.Locale;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.Revision;
import unnamed.SettingDescriptor;

/**
 * Address of an image segment: data type, camera, raster row, sub-frame and segment number.
 */
@Revision(version = 3)
public class CameraSegment extends SettingDescriptor {

    @Override
    public void appendDescription(final JsonObject output, final Message2.Protocol protocol) {
        if (protocol == Message2.Protocol.WIRELESS) {
            final int dataType = getDataType();

            final String description;
            switch (dataType) {

                case VALUE_DATA_TYPE_PRE_AUTOEXPOSURE:
                    description = "CAMERADATATYPE_PRE_AUTOEXPOSURE";
                    break;

                case VALUE_DATA_TYPE_POST_AUTOEXPOSURE:
                    description = "CAMERADATATYPE_POST_AUTOEXPOSURE";
                    break;

                default:
                    // The data type is a two-bit field, so the unknown values are 2 and 3, printed
                    // for example as UNKNOWN_CAMERA_DATA_TYPE_0x2. The typeFilter mask keeps the
                    // printed value within those bits.
                    description = String.format(Locale.ROOT, "UNKNOWN_CAMERA_DATA_TYPE_0x%01x",
                            dataType & typeFilter());
                    break;
            }

            output.put("dataType", getDataType(), description);

            output.put("cameraNumber", getAddressCameraNumber());
            output.put("rasterRowNumber", getRasterRow());
            output.put("subframeNumber", getBistSubFrame());
            output.put("segmentNumber", getSegmentNumberInSubFrame());
        }
    }

    public CameraSegment(final DeviceSetting setting) {
        super(setting);
    }

    /**
     * Taking position as a field's top bit, the constants fill each byte exactly. Byte 0 holds the
     * data type in bits 7-6 and the camera number in bits 5-0. Byte 1 holds the raster row in bits
     * 7-3 and the sub-frame in bits 2-0.
     */
    private static final int OFFSET_ADDRESS_BITS = 0;
    private static final int SIZE_ADDRESS_BITS = 1;

    private static final int FLAG_ADDRESS_CAMERA_NUMBER_BITPOS = 5;
    private static final int WIDTH_ADDRESS_CAMERA_NUMBER_MASK = 6;

    private static final int FLAG_ADDRESS_DATA_TYPE_BITPOS = 7;
    private static final int WIDTH_ADDRESS_DATA_TYPE_MASK = 2;

    private static final int OFFSET_RASTER_ROW_NUMBER_BITS = OFFSET_ADDRESS_BITS + SIZE_ADDRESS_BITS;
    private static final int SIZE_RASTER_ROW_NUMBER_BITS = 1;

    private static final int FLAG_RASTER_ROW_NUMBER_BITPOS = 7;
    private static final int WIDTH_RASTER_ROW_NUMBER_MASK = 5;

    private static final int FLAG_RASTER_BIST_SUBFRAME_BITPOS = 2;
    private static final int WIDTH_RASTER_BIST_SUBFRAME_MASK = 3;

    private static final int OFFSET_SEGMENT_NUMBER = OFFSET_RASTER_ROW_NUMBER_BITS + SIZE_RASTER_ROW_NUMBER_BITS;
    private static final int SIZE_SEGMENT_NUMBER = 1;

    private static final int VALUE_DATA_TYPE_PRE_AUTOEXPOSURE = 0x00;
    private static final int VALUE_DATA_TYPE_POST_AUTOEXPOSURE = 0x01;

    private int getDataType() {
        return readBits(OFFSET_ADDRESS_BITS, FLAG_ADDRESS_DATA_TYPE_BITPOS,
                WIDTH_ADDRESS_DATA_TYPE_MASK);
    }

    /**
     * Evaluates to 3, the mask covering the two data type bits.
     */
    private int typeFilter() {
        return (1 << WIDTH_ADDRESS_DATA_TYPE_MASK) - 1;
    }

    /**
     * Uses the same byte addressing as the readBits in AppConfigSetting. It is kept private here
     * because this class does not extend that one.
     */
    private int readBits(final int offset, final int position, final int width) {
        final int bias = 2 + offset;

        return ByteUtils.getBits(ByteUtils.readInt(setting.data, setting.headerEnd() + bias, 1), position, width);
    }

    private int getAddressCameraNumber() {
        return readBits(OFFSET_ADDRESS_BITS, FLAG_ADDRESS_CAMERA_NUMBER_BITPOS, WIDTH_ADDRESS_CAMERA_NUMBER_MASK);
    }

    private int getBistSubFrame() {
        return readBits(OFFSET_RASTER_ROW_NUMBER_BITS, FLAG_RASTER_BIST_SUBFRAME_BITPOS, WIDTH_RASTER_BIST_SUBFRAME_MASK);
    }

    private int getRasterRow() {
        return readBits(OFFSET_RASTER_ROW_NUMBER_BITS, FLAG_RASTER_ROW_NUMBER_BITPOS, WIDTH_RASTER_ROW_NUMBER_MASK);
    }

    /**
     * Read as a whole byte at payload offset 2, not as a bit field.
     */
    private int getSegmentNumberInSubFrame() {
        return ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_SEGMENT_NUMBER, SIZE_SEGMENT_NUMBER);
    }
}
