package com.fendevio.protocol;

import java.util.Locale;

import unnamed.ByteUtils;
import unnamed.CalendarFactory;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.RetainedLevelAnnotation;
import unnamed.RetainedLevelMarker;
import unnamed.SessionHint;

/**
 * VIEWPORT message.
 * <p>
 * The 23-byte payload holds a timestamp (bytes 0-7), a flags byte at 10 with
 * follow (bit 7) and tether (bit 6), and the left, top, right and bottom
 * edges as signed 3-byte values at 11, 14, 17 and 20, in tenths of a
 * millimetre.
 * </p>
 **/
@RetainedLevelAnnotation(level = 23, enabled = true)
@RetainedLevelMarker(level = 0, enabled = true)
@SessionHint(level = 23, enabled = true)
public class Viewport extends Message2 {

    public Viewport() {
        super(MessageType.VIEWPORT, 0);
    }

    public Viewport(int packetId, int objectId) {
        super(packetId, objectId);
    }

    public Viewport(byte[] raw, int offset, int size) {
        super(raw, offset, size);
    }

    /**
     * Tells whether the full 23-byte payload is available. A shorter payload
     * is zero-padded to 23 bytes when {@code force} is set. Always false for
     * delivery 3.
     *
     * @param force If true, pads a short payload to its full size
     *
     * @return True if the full payload is available
     */
    private boolean ensureFields(boolean force) {

        boolean present = this.getDelivery() != 3;
        if (present) {
            final int len = this.getPayloadLength();
            if (len < 23 && !force) {
                present = false;
            } else {
                if (len < 23) {
                    final byte[] payload = new byte[23];
                    if (len > 0) {
                        ByteUtils.copyBytes(payload, 0, this.data, this.headerEnd(), len);
                    }
                    this.setPayload(payload, 0, 23, true);
                }
            }
        }

        return present;
    }

    /**
     * Drops the payload of a request message when it contains only zeros.
     */
    private void trimZeroPayload() {
        if (this.getDelivery() == 1) {
            final int len = this.getPayloadLength();
            if (len > 0 && ByteUtils.isZero(this.data, this.headerEnd(), len)) {
                this.setPayload(null, 0, 0, true);
            }
        }
    }

    @Override
    protected final JsonObject addPayloadFields(final JsonObject json, final Protocol protocol) {

        final JsonObject subset;

        if (protocol == Protocol.WIRELESS) {
            if ((this.getDelivery() == 3 || this.getDelivery() == 1) && this.getPayloadLength() < 23) {
                subset = json;
            } else {
                subset = json;
                final long timestamp = this.getTimestamp();
                json.put("timestamp", timestamp, CalendarFactory.formatTimestamp(timestamp));
                json.put("follow", this.isFollow());
                json.put("tether", this.isTethered());
                json.put("left", this.getLeft(), String.format(Locale.ROOT, "%1.1f mm", this.getLeft() / 10.0));
                json.put("top", this.getTop(), String.format(Locale.ROOT, "%1.1f mm", this.getTop() / 10.0));
                json.put("right", this.getRight(), String.format(Locale.ROOT, "%1.1f mm", this.getRight() / 10.0));
                json.put("bottom", this.getBottom(), String.format(Locale.ROOT, "%1.1f mm", this.getBottom() / 10.0));
            }
        } else {
            subset = null;
        }

        return subset;
    }

    /**
     * The timestamp of the viewport, or 0 when the payload is absent.
     **/
    public final long getTimestamp() {
        return this.ensureFields(false) ? ByteUtils.readLong(this.data, this.headerEnd() + 0, 8) : 0L;
    }

    /**
     * The left edge, or 0 when the payload is absent.
     **/
    public final int getLeft() {
        return this.ensureFields(false) ? ByteUtils.readSignedInt(this.data, this.headerEnd() + 11, 3) : 0;
    }

    public final Viewport setLeft(int left) {

        if (this.ensureFields(left != 0)) {
            ByteUtils.writeIntValue(left, this.data, this.headerEnd() + 11, 3);
            trimZeroPayload();
        }

        return this;
    }

    /**
     * Sets the timestamp.
     *
     * @param timestamp The timestamp to write
     *
     * @return This message
     **/
    public final Viewport setTimestamp(long timestamp) {

        if (this.ensureFields(timestamp != 0)) {
            ByteUtils.writeLong(timestamp, this.data, this.headerEnd() + 0, 8);
            trimZeroPayload();
        }

        return this;
    }

    /**
     * Sets the follow flag (bit 7 of byte 10).
     **/
    public final Viewport setFollow(boolean follow) {

        if (this.ensureFields(follow)) {
            this.data[this.headerEnd() + 10] = (byte) (ByteUtils.setBit(this.data[this.headerEnd() + 10], follow, 7) & 0xff);
        }
        return this;
    }

    /**
     * Sets the tether flag (bit 6 of byte 10).
     **/
    public final Viewport setTethered(boolean tether) {

        if (this.ensureFields(tether)) {
            this.data[this.headerEnd() + 10] = (byte) (ByteUtils.setBit(this.data[this.headerEnd() + 10], tether, 6) & 0xff);
        }

        return this;
    }

    /**
     * The follow flag (bit 7 of byte 10), false when the payload is absent.
     */
    public final boolean isFollow() {
        return this.ensureFields(false) ? ByteUtils.getBit(this.data[this.headerEnd() + 10] & 0xff, 7) : false;
    }

    /**
     * The right edge, or 0 when the payload is absent.
     **/
    public final int getRight() {
        return this.ensureFields(false) ? ByteUtils.readSignedInt(this.data, this.headerEnd() + 17, 3) : 0;
    }

    /**
     * Sets the right edge.
     *
     * @param right The value to write
     *
     * @return This message
     **/
    public final Viewport setRight(int right) {

        if (this.ensureFields(right != 0)) {
            ByteUtils.writeIntValue(right, this.data, this.headerEnd() + 17, 3);
            trimZeroPayload();
        }

        return this;
    }

    /**
     * The bottom edge, or 0 when the payload is absent.
     **/
    public final int getBottom() {
        return this.ensureFields(false) ? ByteUtils.readSignedInt(this.data, this.headerEnd() + 20, 3) : 0;
    }

    public final Viewport setBottom(int bottom) {

        if (this.ensureFields(bottom != 0)) {
            ByteUtils.writeIntValue(bottom, this.data, this.headerEnd() + 20, 3);
            trimZeroPayload();
        }

        return this;
    }

    /**
     * The tether flag (bit 6 of byte 10), false when the payload is absent.
     */
    public final boolean isTethered() {
        return this.ensureFields(false) ? ByteUtils.getBit(this.data[this.headerEnd() + 10] & 0xff, 6) : false;
    }

    /**
     * The top edge, or 0 when the payload is absent.
     **/
    public final int getTop() {
        return this.ensureFields(false) ? ByteUtils.readSignedInt(this.data, this.headerEnd() + 14, 3) : 0;
    }

    public final Viewport setTop(int top) {

        if (this.ensureFields(top != 0)) {
            ByteUtils.writeIntValue(top, this.data, this.headerEnd() + 14, 3);
            trimZeroPayload();
        }

        return this;
    }

}
