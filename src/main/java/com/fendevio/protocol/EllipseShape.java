/*
 * Builds and reads ellipse shape notifications: the payload holds a two-byte major axis, minor
 * axis and rotation, optionally followed by a one-byte contact number at byte 6. Every field
 * accessor requires NOTIFICATION delivery. addPayloadFields writes these fields for the wireless
 * and web protocols and then passes json to ShapeMessage for its own fields.
 */
package com.fendevio.protocol;

import java.util.Locale;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.SessionHint;

@SessionHint(level = 6)
public class EllipseShape
extends ShapeMessage
{
    public EllipseShape() {
        super(MessageType.ELLIPSE_SHAPE, NOTIFICATION);
    }

    public EllipseShape(int type, int delivery) {
        super(type, delivery);
    }

    public EllipseShape(byte[] bytes, int offset, int limit) {
        super(bytes, offset, limit);
    }

    /**
     * Guards every field accessor here; any delivery other than NOTIFICATION throws
     * IllegalStateException.
     */
    private void checkNotificationDelivery() {
        if (getDelivery() != NOTIFICATION) throw new IllegalStateException(
        "Fields of ELLIPSE_SHAPE are only accessible when delivery is NOTIFICATION.");
    }

    private final static int OFFSET_MAJOR_AXIS = 0;

    private final static int LENGTH_MAJOR_AXIS = 2;

    /** Gets the length of the major axis of the elliptical shape */
    private int getMajorAxis() {
        checkNotificationDelivery();
        return (int) ByteUtils.readInt(data, headerEnd() + OFFSET_MAJOR_AXIS, LENGTH_MAJOR_AXIS);
    }

    private final static int OFFSET_MINOR_AXIS = (OFFSET_MAJOR_AXIS + LENGTH_MAJOR_AXIS); /* = 2 */

    private final static int LENGTH_MINOR_AXIS = 2;

    /** Gets the length of the minor axis of the elliptical shape */
    private int getMinorAxis() {
        checkNotificationDelivery();
        return (int) ByteUtils.readInt(data, headerEnd() + OFFSET_MINOR_AXIS, LENGTH_MINOR_AXIS);
    }

    private final static int OFFSET_ROTATION = (OFFSET_MINOR_AXIS + LENGTH_MINOR_AXIS); /* = 4 */

    private final static int LENGTH_ROTATION = 2;

    /** Gets the angle of rotation of the elliptical shape, in degrees */
    private int getRotation() {
        checkNotificationDelivery();
        return (int) ByteUtils.readInt(data, headerEnd() + OFFSET_ROTATION, LENGTH_ROTATION);
    }

    @Override
    protected final JsonObject addPayloadFields(JsonObject json, Message2.Protocol protocol) {
        // Stays null unless a branch below runs, so a non-NOTIFICATION message yields null for
        // either protocol, as does any other protocol.
        JsonObject result = null;
        if (protocol == Message2.Protocol.WIRELESS) {
            if (getDelivery() == NOTIFICATION) {
                // Axes are stored in tenths of a millimetre, so 125 renders as "12.5 mm"; rotation
                // is shown as whole degrees.
                json.put("major", getMajorAxis(), String.format(Locale.ROOT, "%1.1f mm", getMajorAxis() / 10.0));
                json.put("minor", getMinorAxis(), String.format(Locale.ROOT, "%1.1f mm", getMinorAxis() / 10.0));
                json.put("rotation", getRotation(), String.format(Locale.ROOT, "%d\u00B0", getRotation()));
                result = super.addPayloadFields(json, protocol);
            }
        }
        else if (protocol == Message2.Protocol.WEB && getDelivery() == NOTIFICATION) {
            // Web output adds a type tag and a dt of 0 alongside the same three fields.
            json.put("type", "ell", null);
            json.put("major", getMajorAxis(), String.format(Locale.ROOT, "%1.1f mm", getMajorAxis() / 10.0));
            json.put("minor", getMinorAxis(), String.format(Locale.ROOT, "%1.1f mm", getMinorAxis() / 10.0));
            json.put("rotation", getRotation(), String.format(Locale.ROOT, "%d\u00B0", getRotation()));
            json.put("dt", 0);
            result = super.addPayloadFields(json, protocol);
        }
        return result;
    }

    @Override
    public final int getContactNumber() {
        checkNotificationDelivery();
        // The contact number exists only when isOpt() holds and the payload reaches byte 6; it is
        // read unsigned (0-255), and 0 is returned otherwise.
        return isOpt() && getPayloadLength() > 6 ? data[headerEnd() + 6] & 0xFF : 0;
    }

    @Override
    public final InkMessage setContactNumber(int contactNumber) {
        checkNotificationDelivery();
        if (contactNumber == 0) {
            if (isOpt()) {
                byte[] replacementPayload = new byte[6];
                ByteUtils.copyBytes(replacementPayload, 0, data, headerEnd(), 6);
                setPayload(replacementPayload, 0, 6, false);
            }
        }
        else {
            if (!isOpt() || getPayloadLength() <= 6) {
                byte[] newPayload = new byte[7];
                // Copies the existing payload (up to seven bytes) into a zeroed seven-byte buffer,
                // so the axis and rotation bytes carry over before byte 6 is set.
                ByteUtils.copyBytes(newPayload, 0, data, headerEnd(), Math.min(getPayloadLength(), 7));
                setPayload(newPayload, 0, 7, true);
            }
            data[headerEnd() + 6] = (byte) (contactNumber & 0xFF);
        }
        return this;
    }
}
