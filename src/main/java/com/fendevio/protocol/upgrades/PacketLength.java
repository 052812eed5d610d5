/*
 * Gets and sets a two-byte packet length stored at payloadLength() in upgrade.data. setLength
 * writes in place and returns this so calls chain, and only the WIRELESS description reports the
 * value.
 */
package com.fendevio.protocol.upgrades;

import com.fendevio.protocol.ProtocolUpgrade;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2.Protocol;
import unnamed.ProtocolUpgradeDescriptor;
import unnamed.BuildInfo;

@BuildInfo(number=2)
public class PacketLength extends ProtocolUpgradeDescriptor {

	public PacketLength(ProtocolUpgrade upgrade) {
		super(upgrade);
	}

	public final int getLength() {
		return ByteUtils.readInt(upgrade.data, payloadLength() + 0, 2);
	}

	public final PacketLength setLength(int length) {
		ByteUtils.writeInt(length, upgrade.data, payloadLength() + 0, 2);
		return this;
	}

	@Override
	public final void appendDescription(JsonObject json, Protocol protocol) {
		if (protocol==Protocol.WIRELESS) {
			json.put("length", getLength());
		}
	}

}
