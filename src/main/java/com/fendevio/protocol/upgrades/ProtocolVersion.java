/*
 * Stores a four-byte protocol level at payloadLength() in upgrade.data. getVersion wraps that
 * level in a new FirmwareVersion2, and the WIRELESS description shows the raw level beside that
 * object's string form.
 */
package com.fendevio.protocol.upgrades;

import com.fendevio.protocol.ProtocolUpgrade;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2.Protocol;
import unnamed.FirmwareVersion2;
import unnamed.ProtocolUpgradeDescriptor;
import unnamed.BuildInfo;

@BuildInfo(number=4)
public class ProtocolVersion extends ProtocolUpgradeDescriptor {

	public ProtocolVersion(ProtocolUpgrade upgrade) {
		super(upgrade);
	}

	public final int getLevel() {
		return ByteUtils.readInt(upgrade.data, payloadLength()+0, 4);
	}

	public final ProtocolVersion setLevel(int version) {
		ByteUtils.writeInt(version, upgrade.data, payloadLength()+0, 4);
		return this;
	}

	@Override
	public final void appendDescription(JsonObject json, Protocol protocol) {
		if (protocol==Protocol.WIRELESS) {
			json.put("version", getLevel(), getVersion().toString());
		}
	}

	/**
	 * A new object is built from the current bytes on each call, so it reflects any later
	 * setLevel.
	 */
	public final FirmwareVersion2 getVersion() {
	    return new FirmwareVersion2(getLevel());
    }

}
