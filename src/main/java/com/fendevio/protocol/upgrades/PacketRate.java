/*
 * Lays out seven link parameters in fourteen bytes after payloadLength() in upgrade.data: packets
 * per second and window size (2 bytes each at 0 and 2), retry count (1 byte at 4), supervision
 * timeout (3 bytes at 5), then the retry, delayed-ack and redundant-ack intervals (2 bytes each at
 * 8, 10 and 12). Each getter and setter pair shares one offset and width. Setters write in place
 * and return this, so they chain as applyDefaults does, and for WIRELESS the description lists
 * every field with a unit label.
 */
package com.fendevio.protocol.upgrades;

import com.fendevio.protocol.ProtocolUpgrade;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2.Protocol;
import unnamed.NetworkLayer;
import unnamed.ProtocolUpgradeDescriptor;
import unnamed.BuildInfo;

@BuildInfo(number=14)
public class PacketRate extends ProtocolUpgradeDescriptor {

	public PacketRate(ProtocolUpgrade upgrade) {
		super(upgrade);
	}

	public final int getPacketsPerSecond() {
		return ByteUtils.readInt(upgrade.data, payloadLength()+0, 2);
	}

	public final PacketRate setPacketsPerSecond(int packetsPerSecond) {
		ByteUtils.writeInt(packetsPerSecond, upgrade.data, payloadLength()+0, 2);
		return this;
	}

	@Override
	public final void appendDescription(JsonObject json, Protocol protocol) {
		if (protocol==Protocol.WIRELESS) {
			json.put("packetsPerSecond", getPacketsPerSecond(), "packets/second");
			json.put("windowSize", getWindowSize(), "packets");
			json.put("retryCount", getRetryCount(), "retries");
			json.put("supervisionTimeout", getSupervisionTimeout(), "ms");
			json.put("retryInterval", getRetryInterval(), "ms");
			json.put("delayedAckInterval", getDelayedAckInterval(), "ms");
			json.put("redundantAckInterval", getRedundantAckInterval(), "ms");
		}
	}

	public final int getWindowSize() {
		return ByteUtils.readInt(upgrade.data, payloadLength()+2, 2);
	}

	public final PacketRate setWindowSize(int windowSize) {
		ByteUtils.writeInt(windowSize, upgrade.data, payloadLength()+2, 2);
		return this;
	}

	public final int getRetryCount() {
		return ByteUtils.readInt(upgrade.data, payloadLength()+4, 1);
	}

	public final PacketRate setRetryCount(int retryCount) {
		ByteUtils.writeInt(retryCount, upgrade.data, payloadLength()+4, 1);
		return this;
	}

	/**
	 * The only three-byte field, so changing its width would mean moving every later offset (8, 10
	 * and 12).
	 */
	public final int getSupervisionTimeout() {
        return ByteUtils.readInt(upgrade.data, payloadLength()+5, 3);
    }

    public final PacketRate setSupervisionTimeout(int supervisionTimeout) {
        ByteUtils.writeInt(supervisionTimeout, upgrade.data, payloadLength()+5, 3);
		return this;
	}


	public final int getRetryInterval() {
		return ByteUtils.readInt(upgrade.data, payloadLength()+8, 2);
	}

	public final PacketRate setRetryInterval(int retryInterval) {
		ByteUtils.writeInt(retryInterval, upgrade.data, payloadLength()+8, 2);
		return this;
	}

	public final int getDelayedAckInterval() {
		return ByteUtils.readInt(upgrade.data, payloadLength()+10, 2);
	}

	public final PacketRate setDelayedAckInterval(int delayedAckInterval) {
		ByteUtils.writeInt(delayedAckInterval, upgrade.data, payloadLength()+10, 2);
		return this;
	}

	public final int getRedundantAckInterval() {
		return ByteUtils.readInt(upgrade.data, payloadLength()+12, 2);
	}

	public final PacketRate setRedundantAckInterval(int redundantAckInterval) {
		ByteUtils.writeInt(redundantAckInterval, upgrade.data, payloadLength()+12, 2);
		return this;
	}

	/**
	 * Packets per second and window size come from NetworkLayer.Options.DEFAULT, and the other
	 * five values are fixed here, the timeouts in the milliseconds the description labels them
	 * with. Each value has to fit its field: 12000 and 5500 fit two bytes (up to 65535), 30000
	 * fits three bytes and 2 fits one.
	 */
	public final PacketRate applyDefaults() {
		NetworkLayer.Options dv = NetworkLayer.Options.DEFAULT;
		setPacketsPerSecond(dv.packetsPerSecond);
		setWindowSize(dv.windowSize);
		setRetryCount(2);
		setSupervisionTimeout(30000);
		setRetryInterval(12000);
		setDelayedAckInterval(500);
		setRedundantAckInterval(5500);
		return this;
	}

}
