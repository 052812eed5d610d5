/*
 * Adds a row count, a column count and a bit-per-cell grid to the state printed by
 * FullCalibrationStatus. The parent's state appears only for the wireless protocol, but these
 * fields are added for any protocol. The row and column counts sit at payload offsets 1 and 2,
 * after the byte holding the state bits.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.Revision;

/**
 * Full calibration status with row and column count and one bit per cell.
 */
@Revision(version = 4)
public class FullCalibration extends FullCalibrationStatus {

    @Override
    public final void appendDescription(final JsonObject output, final Message2.Protocol protocol) {
        super.appendDescription(output, protocol);

        output.put("rows", getRows());
        output.put("cols", getCols());

        // This is the number of bytes needed for one bit per cell, rounded up. For example, 10
        // rows by 12 columns is 120 bits, so 15 bytes.
        final int payloadLength = (getRows() * getCols() + 7) / 8;

        // the cells follow a length prefix of one byte, or two bytes for 96 bytes and more
        final int prefix = payloadLength >= 96 ? 2 : 1;
        // Gives the absolute index of the first cell byte. For example, 30 by 30 cells need 113
        // bytes, which takes the two-byte prefix, so the cells start at payload offset 5.
        final int bytesIn = prefix + (setting.headerEnd() + 2 + OFFSET_CELL_VALUES);
        // Copies no more than the payload holds after the fixed bytes and the prefix, so a
        // truncated payload yields fewer cell bytes rather than a read past it.
        final int available = Math.max(0,
                Math.min(payloadLength, setting.getPayloadLength() - 2 - OFFSET_CELL_VALUES - prefix));
        final byte[] buf = new byte[available];
        if (available > 0) {
            ByteUtils.copyBytes(buf, 0, setting.data, bytesIn, buf.length);
        }

        output.put("cells", ByteUtils.toEncodedString(buf), null);
    }

    public FullCalibration(final DeviceSetting setting) {
        super(setting);
    }

    private static final int OFFSET_NUM_ROWS = 1;
    private static final int SIZE_NUM_ROWS = 1;
    private static final int OFFSET_NUM_COLS = OFFSET_NUM_ROWS + SIZE_NUM_ROWS;
    private static final int SIZE_NUM_COLS = 1;
    private static final int OFFSET_CELL_VALUES = OFFSET_NUM_COLS + SIZE_NUM_COLS;

    private int getRows() {
        return ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_NUM_ROWS, SIZE_NUM_ROWS);
    }

    private int getCols() {
        return ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_NUM_COLS, SIZE_NUM_COLS);
    }
}
