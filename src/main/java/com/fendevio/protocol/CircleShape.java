package com.fendevio.protocol;

import java.util.Locale;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.MessageType;
import unnamed.SessionHint;

@SessionHint(level = 2)
public class CircleShape extends ShapeMessage {

  public CircleShape() {
    super(MessageType.CIRCLE_SHAPE, 0);
  }

  public CircleShape(int type, int headerLength) {
    super(type, headerLength);
  }

  /**
   * Constructor from an existing, packed/serialized message.
   */
  public CircleShape(byte[] data, int offset, int length) {
    super(data, offset, length);
  }


  /**
   * Field accessors
   * ---------------------------------------------------------------------- */


  private void checkDelivery() {
    if (getDelivery() != 0) {
      throw new IllegalStateException("Fields of CIRCLE_SHAPE are only accessible when delivery is NOTIFICATION.");
    }
  }

  /**
   * Gets the length of the radius of the circle.
   * @return The circle radius in deci-millimeters (tenths of a
   *   millimeter / hundredths of a centimeter).
   */
  public final int getRadius() {
    checkDelivery();
    return ByteUtils.readInt(this.data, headerEnd() + 0, 2);
  }

  /**
   * Sets the length of the radius of the circle.
   * @param radius The circle radius in deci-millimeters (tenths of a
   *   millimeter / hundredths of a centimeter).
   */
  public final CircleShape setRadius (int radius) {
    checkDelivery();
    ByteUtils.writeInt(radius, this.data, headerEnd() + 0, 2);
    return this;
  }


  /**
   * Additional (JSON-generating) utility methods
   * ---------------------------------------------------------------------- */


  @Override
  protected final JsonObject addPayloadFields(JsonObject root, Protocol protocol) {
    if (protocol == Protocol.WIRELESS) {
      if (getDelivery() == 0) {
        root.put("radius", getRadius(), String
          .format(Locale.ROOT, "%1.1f mm", getRadius() / 10.0));
        return super.addPayloadFields(root, protocol);
      }
      else {
        return null;
      }
    }
    else if (protocol == Protocol.WEB && getDelivery() == 0) {
      root.put("type", "cir", null);
      root.put("radius", getRadius(), String
        .format(Locale.ROOT, "%1.1f mm", getRadius() / 10.0));
      // this shape has no duration information
      root.put("dt", 0);
      return super.addPayloadFields(root, protocol);
    }
    else {
      return null;
    }
  }


  /**
   * "Opt" fields
   * ---------------------------------------------------------------------- */


  @Override
  public final int getContactNumber() {
    checkDelivery();
    return (isOpt() && getPayloadLength() > 2) ? this.data[headerEnd() + 2] & 255 : 0;
  }

  @Override
  public final InkMessage setContactNumber(int contactNumber) {
    checkDelivery();
    if (contactNumber == 0) {
      if (!isOpt()) {
        return this;
      }
      byte[] _newPayload = new byte[2];
      ByteUtils.copyBytes(_newPayload, 0, this.data, headerEnd(), 2);
      setPayload(_newPayload, 0, 2, false);
    } else {
      if (!isOpt() || getPayloadLength() <= 2) {
        byte[] _newPayload = new byte[3];
        ByteUtils.copyBytes(_newPayload, 0, this.data, headerEnd(), Math.min(getPayloadLength(), 3));
        setPayload(_newPayload, 0, 3, true);
      }
      this.data[(headerEnd() + 2)] = ((byte)(contactNumber & 255));

    }
    return this;
  }
}
