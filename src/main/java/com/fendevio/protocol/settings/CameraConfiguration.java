/*
 * Decodes a camera layout record into named JSON fields, only for the wireless protocol. Each
 * field is read with ByteUtils.readInt at headerEnd() + 2 plus its offset. The offset constants
 * chain, so each field starts where the previous one ends. A last one-byte field is optional and
 * is reported only when it is present and non-zero.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.Revision;
import unnamed.SettingDescriptor;

/**
 * Describes the camera layout needed to interpret image data.
 */
@Revision(version = 13)
public class CameraConfiguration extends SettingDescriptor {

    @Override
    public final void appendDescription(final JsonObject output, final Message2.Protocol protocol) {
        if (protocol == Message2.Protocol.WIRELESS) {
            // The camera count comes from the NUM_ARRAYS constants, the preamble values from the
            // SYNC constants and the main-array pixel values from the RASTER constants.
            output.put("totalNumberOfCameras",
                    ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_NUM_ARRAYS, SIZE_NUM_ARRAYS));

            output.put("totalNumberOfBISTSubFramesPerCamera",
                    ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_FRAMES_PER_CAMERA, SIZE_NUM_FRAMES));

            output.put("totalNumberOfSegmentsPerRasterRow",
                    ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_NUM_SEGMENTS, SIZE_NUM_SEGMENTS));

            output.put("totalNumberOfPreambleBytes",
                    ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_SYNC, SIZE_SYNC));

            output.put("offsetToPreambleBytes",
                    ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_SYNC_OFFSET, SIZE_SYNC_OFFSET));

            output.put("totalNumberOfMainArrayPixels",
                    ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_RASTER, SIZE_RASTER));

            output.put("offsetToMainArrayPixels",
                    ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_RASTER_OFFSET, SIZE_RASTER_OFFSET));

            output.put("totalNumberOfOrientSubFramesPerCamera",
                    ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_ORIENT_BYTES, SIZE_ORIENT_BYTES));

            output.put("totalNumberOfSegmentsInCalibrationData",
                    ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_CAL_BUFF_NUM_SEGMENTS, SIZE_CAL_BUFF_NUM_SEGMENTS));

            // A present but zero raster row count is left out just like a missing one, because
            // both read as 0.
            if (getRasterRowsPerSubFrame() > 0) {
                output.put("totalNumberOfRasterRowsPerSubFrame", getRasterRowsPerSubFrame());
            }
        }
    }

    public CameraConfiguration(final DeviceSetting setting) {
        super(setting);
    }

    /**
     * The chained offsets are: 0 cameras, 1 sub-frames, 2 segments, 3 preamble count, 4-5 preamble
     * offset, 6-7 pixel count, 8-9 pixel offset, 10 orient sub-frames, 11 calibration segments, 12
     * raster rows. Changing one size shifts every later field.
     */
    private static final int OFFSET_NUM_ARRAYS = 0;
    private static final int SIZE_NUM_ARRAYS = 1;
    private static final int OFFSET_FRAMES_PER_CAMERA = OFFSET_NUM_ARRAYS + SIZE_NUM_ARRAYS;
    private static final int SIZE_NUM_FRAMES = 1;
    private static final int OFFSET_NUM_SEGMENTS = OFFSET_FRAMES_PER_CAMERA + SIZE_NUM_FRAMES;
    private static final int SIZE_NUM_SEGMENTS = 1;
    private static final int OFFSET_SYNC = OFFSET_NUM_SEGMENTS + SIZE_NUM_SEGMENTS;
    private static final int SIZE_SYNC = 1;
    private static final int OFFSET_SYNC_OFFSET = OFFSET_SYNC + SIZE_SYNC;
    private static final int SIZE_SYNC_OFFSET = 2;
    private static final int OFFSET_RASTER = OFFSET_SYNC_OFFSET + SIZE_SYNC_OFFSET;
    private static final int SIZE_RASTER = 2;
    private static final int OFFSET_RASTER_OFFSET = OFFSET_RASTER + SIZE_RASTER;
    private static final int SIZE_RASTER_OFFSET = 2;
    private static final int OFFSET_ORIENT_BYTES = OFFSET_RASTER_OFFSET + SIZE_RASTER_OFFSET;
    private static final int SIZE_ORIENT_BYTES = 1;
    private static final int OFFSET_CAL_BUFF_NUM_SEGMENTS = OFFSET_ORIENT_BYTES + SIZE_ORIENT_BYTES;
    private static final int SIZE_CAL_BUFF_NUM_SEGMENTS = 1;
    private static final int OFFSET_RASTER_ROWS_PER_SUB_FRAME = OFFSET_CAL_BUFF_NUM_SEGMENTS + SIZE_CAL_BUFF_NUM_SEGMENTS;

    private static final int SIZE_RASTER_ROWS_PER_SUB_FRAME = 1;

    // Optional trailing field; 0 when the payload does not contain it
    private int getRasterRowsPerSubFrame() {
        // The field at offset 12 is read only if the payload length, which includes the two
        // leading bytes, is above 14, meaning at least 15 bytes. Shorter payloads return 0 without
        // reading.
        return setting.getPayloadLength() > 2 + OFFSET_RASTER_ROWS_PER_SUB_FRAME
                ? ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_RASTER_ROWS_PER_SUB_FRAME, SIZE_RASTER_ROWS_PER_SUB_FRAME)
                : 0;
    }
}
