/*
 * Describes a firmware setting for the wireless protocol: a four-byte version number at payload
 * offset 0 and a sixteen-byte MD5 hash right after it at offset 4. The version is reported as its
 * number, with a description built from DeviceInformation.FirmwareVersionFormat plus eight hex
 * digits. The hash is reported as an encoded string.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.DeviceSetting;

import java.util.Locale;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.Revision;
import unnamed.SettingDescriptor;

/**
 * Firmware version and MD5 hash.
 */
@Revision(version = 20)
public class FirmwareVersion extends SettingDescriptor {

    @Override
    public final void appendDescription(final JsonObject output, final Message2.Protocol protocol) {
        if (protocol == Message2.Protocol.WIRELESS) {
            final int version = ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_FW_VERSION, SIZE_FW_VERSION);

            // The hex form is zero-padded to eight digits, so 66051 prints as 0x00010203.
            output.put("version", version, String.format(Locale.ROOT, "%s (0x%08x)",
                    DeviceInformation.FirmwareVersionFormat.format(version), version));

            final byte[] buf = new byte[SIZE_MD5];
            ByteUtils.copyBytes(buf, 0, setting.data, setting.headerEnd() + 2 + OFFSET_MD5, buf.length);

            output.put("md5", ByteUtils.toEncodedString(buf), null);
        }
    }

    public FirmwareVersion(final DeviceSetting setting) {
        super(setting);
    }

    private static final int SIZE_FW_VERSION = 4;
    private static final int OFFSET_FW_VERSION = 0;
    private static final int OFFSET_MD5 = OFFSET_FW_VERSION + SIZE_FW_VERSION;
    private static final int SIZE_MD5 = 16;

}
