/*
 * Turns the state bits of a full calibration setting into a named JSON field, only for the
 * wireless protocol. getState reads the first payload byte at headerEnd() + 2 and extracts three
 * bits, and appendDescription maps that number to a name. FullCalibration extends this class and
 * adds its grid fields after calling it.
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
 * State of a full calibration, held in the top three bits of the first byte.
 */
@Revision(version = 1)
public class FullCalibrationStatus extends SettingDescriptor {

    @Override
    public void appendDescription(final JsonObject output, final Message2.Protocol protocol) {
        if (protocol == Message2.Protocol.WIRELESS) {
            final int state = getState();
            final String description;
            // Codes 0 to 3 and 7 have names. Codes 4, 5 and 6 fall to the default case, for
            // example UNKNOWN_FULL_CALIBRATION_STATUS_0x5.
            switch (state) {

                case STATE_SUCCESSFUL:
                    description = "SUCCESSFUL";
                    break;

                case STATE_STOPPED:
                    description = "STOPPED";
                    break;

                case STATE_CANCELLED:
                    description = "CANCELLED";
                    break;

                case STATE_STARTED:
                    description = "STARTED";
                    break;

                case STATE_FAILED:
                    description = "FAILED";
                    break;

                default:
                    description = String.format(Locale.ROOT, "UNKNOWN_FULL_CALIBRATION_STATUS_0x%01x", state);
                    break;
            }

            output.put("state", state, description);
        }
    }

    public FullCalibrationStatus(final DeviceSetting setting) {
        super(setting);
    }

    private static final int SIZE_STATE = 1;
    private static final int OFFSET_STATE = 0;

    /**
     * With bit 7 as the top of a three-bit field, the field spans bits 7-5. For example, a first
     * byte of 0x40 (0100 0000) gives 010, which is state 2, SUCCESSFUL.
     */
    private static final int FULL_CALIBRATION_TOKEN_WIDTH_STATE_BITS = 3;
    private static final int FULL_CALIBRATION_TOKEN_BITPOS_STATE_BITS = 7;

    private static final int STATE_STOPPED = 0;
    private static final int STATE_STARTED = 1;
    private static final int STATE_SUCCESSFUL = 2;
    private static final int STATE_CANCELLED = 3;
    private static final int STATE_FAILED = 7;

    private int getState() {
        return ByteUtils.getBits(ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_STATE, SIZE_STATE), FULL_CALIBRATION_TOKEN_BITPOS_STATE_BITS, FULL_CALIBRATION_TOKEN_WIDTH_STATE_BITS);
    }
}
