/*
 * Reads a six-byte MAC address at payload offset 0 and a one-byte CRC at offset 6, both counted
 * from headerEnd() + 2. getMacAddress copies the six bytes into a new array and wraps it in an
 * AddressCodec. appendDescription reports both values, only for the wireless protocol.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import java.util.Locale;

import unnamed.AddressCodec;
import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.Revision;
import unnamed.SettingDescriptor;

/**
 * MAC address followed by a one-byte CRC.
 */
@Revision(version = 7)
public class MACAddress extends SettingDescriptor {

    public final AddressCodec getMacAddress() {

        // A new array is made on each call, so the returned codec does not share the setting's
        // buffer.
        final byte[] buf = new byte[SIZE_MAC_BYTES];
        ByteUtils.copyBytes(buf, 0, setting.data, setting.headerEnd() + 2 + OFFSET_MAC_ADDRESS, buf.length);

        return new AddressCodec(buf);
    }

    public final int getCrc() {

        return ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_CRC, SIZE_CRC);
    }

    @Override
    public final void appendDescription(final JsonObject output, final Message2.Protocol protocol) {
        if (protocol == Message2.Protocol.WIRELESS) {
            output.put("macAddress", getMacAddress().toString(), null);
            // The CRC is stored as its number with a two-digit hex description, for example 0x0a
            // for 10.
            output.put("crc", getCrc(), String.format(Locale.ROOT, "0x%02x", getCrc()));
        }
    }

    public MACAddress(final DeviceSetting setting) {
        super(setting);
    }

    private static final int OFFSET_MAC_ADDRESS = 0;
    private static final int SIZE_MAC_BYTES = 6;
    private static final int OFFSET_CRC = OFFSET_MAC_ADDRESS + SIZE_MAC_BYTES;
    private static final int SIZE_CRC = 1;
}
