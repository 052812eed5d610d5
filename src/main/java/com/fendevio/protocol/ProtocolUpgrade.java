package com.fendevio.protocol;

import com.fendevio.protocol.upgrades.ContinueUpgrades;
import com.fendevio.protocol.upgrades.PacketLength;
import com.fendevio.protocol.upgrades.PacketRate;
import com.fendevio.protocol.upgrades.ProtocolVersion;

import unnamed.BuildInfo;
import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.ProtocolUpgradeDescriptor;
import unnamed.ProtocolUpgrades;
import unnamed.RetainedLevelAnnotation;
import unnamed.RetainedLevelMarker;

/**
 * PROTOCOL_UPGRADE message. The payload starts with a 2-byte upgrade header: negotiate (bit 15) and the upgrade
 * id (bits 14-0, see {@link ProtocolUpgrades}); the upgrade's descriptor fields follow it (their size is the
 * descriptor class's {@link BuildInfo} number).
 **/
@RetainedLevelMarker(level = 2, enabled = true)
@RetainedLevelAnnotation(level = 2, enabled = true)
public class ProtocolUpgrade extends Message2 {

    public ProtocolUpgrade(int delivery) {
        super(MessageType.PROTOCOL_UPGRADE, delivery);
    }

    public ProtocolUpgrade(int delivery, int upgradeId, boolean negotiate) {
        this(delivery);
        BuildInfo size = ProtocolUpgrades.classOf(upgradeId).getAnnotation(BuildInfo.class);
        int length = 2 + (size != null ? size.number() : 0);
        setPayload(new byte[length], 0, length, true);
        setHeader(ByteUtils.setBit(upgradeId & 0x7fff, negotiate, 15));
    }

    public ProtocolUpgrade(byte[] raw, int offset, int size) {
        super(raw, offset, size);
    }

    public final int getHeader() {
        return ByteUtils.readInt(this.data, this.headerEnd(), 2);
    }

    public final ProtocolUpgrade setHeader(int header) {
        ByteUtils.writeInt(header, this.data, this.headerEnd(), 2);
        return this;
    }

    public final int getUpgrade() {
        return getHeader() & 0x7fff;
    }

    public final boolean getNegotiate() {
        return ByteUtils.getBit(getHeader(), 15);
    }

    public final ContinueUpgrades getContinueUpgrades() {
        return new ContinueUpgrades(this);
    }

    public final ProtocolVersion getProtocolVersion() {
        return new ProtocolVersion(this);
    }

    public final PacketLength getPacketLength() {
        return new PacketLength(this);
    }

    public final PacketRate getPacketRate() {
        return new PacketRate(this);
    }

    @Override
    protected final JsonObject addPayloadFields(final JsonObject json, final Protocol protocol) {
        if (protocol != Protocol.WIRELESS) {
            return null;
        }
        if (getDelivery() != 3 && getPayloadLength() >= 2) {
            json.put("upgrade", getUpgrade(), ProtocolUpgrades.nameOf(getUpgrade()));
            json.put("negotiate", getNegotiate());
            ProtocolUpgradeDescriptor descriptor;
            switch (getUpgrade()) {
                case 0: descriptor = getContinueUpgrades(); break;
                case 1: descriptor = getProtocolVersion(); break;
                case 2: descriptor = getPacketLength(); break;
                case 3: descriptor = getPacketRate(); break;
                default: descriptor = new ProtocolUpgradeDescriptor(this); break;
            }
            descriptor.appendDescription(json, protocol);
        }
        return json;
    }
}
