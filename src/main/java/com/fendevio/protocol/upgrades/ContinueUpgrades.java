/*
 * Reads and writes one continue-upgrading flag in the first byte at payloadLength() of an
 * upgrade's data. The setter changes upgrade.data in place and returns this so calls chain, and
 * the description shows the flag for WIRELESS only.
 */
package com.fendevio.protocol.upgrades;

import com.fendevio.protocol.ProtocolUpgrade;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2.Protocol;
import unnamed.ProtocolUpgradeDescriptor;
import unnamed.BuildInfo;

@BuildInfo(number=1)
public class ContinueUpgrades extends ProtocolUpgradeDescriptor {

	public ContinueUpgrades(ProtocolUpgrade upgrade) {
		super(upgrade);
	}

	public final ContinueUpgrades setEnabled(boolean continueUpgrading) {
		byte[] data = upgrade.data;
		int offset = payloadLength();
		// the flag lives in the top bit (7) of the first payload byte
		data[offset] = (byte) (ByteUtils.setBit(data[offset] & 0xff, continueUpgrading, 7) & 0xff);
		return this;
	}

	@Override
	public final void appendDescription(JsonObject json, Protocol protocol) {
		if (protocol==Protocol.WIRELESS) {
			json.put("continueUpgrading", ByteUtils.getBit(upgrade.data[payloadLength()] & 0xff, 7));
		}
	}

}
