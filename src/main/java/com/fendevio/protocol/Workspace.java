package com.fendevio.protocol;

import java.util.Locale;

import unnamed.Bounds;
import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.RetainedLevelAnnotation;
import unnamed.RetainedLevelFlag;
import unnamed.RetainedLevelMarker;
import unnamed.SessionHint;

/**
 * WORKSPACE message: the rectangle of the shared workspace. The payload is empty (no bounds; a REQUEST without
 * bounds asks for the current ones) or 13 bytes: a flags byte with visible (bit 7) and tethered (bit 6), then
 * the left, top, right and bottom edges as signed 3-byte values, in tenths of a millimetre.
 **/
@SessionHint(enabled = true)
@RetainedLevelMarker(enabled = true)
@RetainedLevelAnnotation(enabled = true)
@RetainedLevelFlag(enabled = true)
public class Workspace extends Message2 {

    public Workspace(int delivery) {
        super(MessageType.WORKSPACE, delivery);
    }

    public Workspace(int type, int delivery) {
        super(type, delivery);
    }

    public Workspace(byte[] raw, int offset, int size) {
        super(raw, offset, size);
    }

    public final boolean hasBounds() {
        return getPayloadLength() >= 13;
    }

    /** Whether the bounds are present and enclose an area. */
    public final boolean isValid() {
        return hasBounds() && getRight() > getLeft() && getBottom() > getTop();
    }

    public final boolean isVisible() {
        return hasBounds() && ByteUtils.getBit(this.data[this.headerEnd()] & 0xff, 7);
    }

    public final boolean isTethered() {
        return hasBounds() && ByteUtils.getBit(this.data[this.headerEnd()] & 0xff, 6);
    }

    private int edge(int offset) {
        return hasBounds() ? ByteUtils.readSignedInt(this.data, this.headerEnd() + offset, 3) : 0;
    }

    public final int getLeft() {
        return edge(1);
    }

    public final int getTop() {
        return edge(4);
    }

    public final int getRight() {
        return edge(7);
    }

    public final int getBottom() {
        return edge(10);
    }

    public final Bounds getBounds() {
        return new Bounds(getLeft(), getTop(), getRight() - getLeft(), getBottom() - getTop());
    }

    public final Workspace setBounds(Bounds bounds) {
        return setBounds(bounds.left, bounds.top, bounds.getRight() - bounds.left, bounds.getBottom() - bounds.top);
    }

    /** Sets the rectangle and marks it visible. */
    public final Workspace setBounds(int x, int y, int width, int height) {
        byte[] payload = new byte[13];
        payload[0] = (byte) 0x80;
        ByteUtils.writeIntValue(x, payload, 1, 3);
        ByteUtils.writeIntValue(y, payload, 4, 3);
        ByteUtils.writeIntValue(x + width, payload, 7, 3);
        ByteUtils.writeIntValue(y + height, payload, 10, 3);
        setPayload(payload, 0, 13, true);
        return this;
    }

    @Override
    protected final JsonObject addPayloadFields(final JsonObject json, final Protocol protocol) {
        if (protocol != Protocol.WIRELESS) {
            return null;
        }
        if (hasBounds()) {
            json.put("visible", isVisible());
            json.put("tethered", isTethered());
            json.put("bounds", getBounds().toString(), String.format(Locale.ROOT, "%1.1f x %1.1f mm",
                    (getRight() - getLeft()) / 10.0, (getBottom() - getTop()) / 10.0));
        }
        return json;
    }
}
