/*
 * Writes a passkey setting to JSON for every protocol: a required flag from the top bit of the
 * first payload byte, then the next sixteen bytes decoded as UTF-8.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2.Protocol;
import unnamed.Utf8Codec;
import unnamed.SettingDescriptor;
import unnamed.Revision;

@Revision(version=17)
public class Passkey extends SettingDescriptor { 

	public Passkey(DeviceSetting setting) {
		super(setting);
	}

    @Override
    public final void appendDescription(JsonObject json, Protocol protocol) {

        // Masking with 0xFF turns the signed byte into 0 to 255 before bit 7 is tested.
        json.put("required",ByteUtils.getBit(setting.data[setting.headerEnd() + 2 + 0] & 0xFF, 7));

       byte[] bytes = new byte[16];
        ByteUtils.copyBytes(bytes,0,setting.data,setting.headerEnd()+2+1,16);
        json.put("passkey",Utf8Codec.decode(bytes),null);
    }

}
