/*
 * Reads a sixteen-byte part number and the one-byte check value right after it, both counted from
 * headerEnd() + 2. It writes them to JSON only for the WIRELESS protocol, giving the part number
 * both encoded and decoded as UTF-8.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import java.util.Locale;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2.Protocol;
import unnamed.Utf8Codec;
import unnamed.SettingDescriptor;
import unnamed.Revision;

@Revision(version=17)
public class PartNumber extends SettingDescriptor {

	public PartNumber(DeviceSetting setting) {
		super(setting);
	}

    @Override
    public final void appendDescription(JsonObject json, Protocol protocol) {
        if (protocol==Protocol.WIRELESS) {
            json.put("partNumber" ,ByteUtils.toEncodedString(getPartNumber()),Utf8Codec.decode(getPartNumber()));

            // The label is padded to two hex digits, so 10 shows as "0x0a".
            json.put("crc",getCrc(),String.format(Locale.ROOT,"0x%02x",getCrc()));
        }
    }

    //NOTE: 128 total bits, 16 bytes
    public final byte[] getPartNumber() {
        // A fresh array is filled on each call, so callers can change it without touching
        // setting.data.
        byte[] bytes = new byte[16];
        ByteUtils.copyBytes(bytes,0,setting.data,setting.headerEnd()+2+0,16);
        return bytes;
    }
    //NOTE: 8 total bits, 1 bytes
    public final int getCrc()
    {
        return ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + 16, 1);
    }

}
