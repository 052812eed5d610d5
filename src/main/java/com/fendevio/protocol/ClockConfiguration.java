/*
 * Wraps a CLOCK_CONFIGURATION message whose payload is a 48-byte NTP packet. setClock serializes
 * an NtpPacket into the payload and getClock parses it back, both only while the delivery value is
 * 0, 1 or 2. addPayloadFields exposes the parsed packet as JSON, and only for the wireless
 * protocol.
 */
package com.fendevio.protocol;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.NtpPacket;
import unnamed.RetainedLevelAnnotation;
import unnamed.RetainedLevelMarker;
import unnamed.SessionHint;

/**
  * Implementation of the CLOCK_CONFIGURATION message.
  */
@RetainedLevelMarker(level = 48, enabled = true)
@SessionHint(level = 48, enabled = true)
@RetainedLevelAnnotation(level = 48, enabled = true)
public class ClockConfiguration extends Message2 {

  public ClockConfiguration() {
    super(MessageType.CLOCK_CONFIGURATION, 0);
  }

  public ClockConfiguration(int length) {
    super(MessageType.CLOCK_CONFIGURATION, length);
  }

  public ClockConfiguration(int type, int headerLength) {
    super(type, headerLength);
  }

  /**
   * Constructor from an existing, packed/serialized message.
   */
  public ClockConfiguration(byte[] data, int offset, int length) {
    super(data, offset, length);
  }


  /**
   * Field accessors
   * ---------------------------------------------------------------------- */


  private void checkDelivery() {
    // Delivery values 0, 1 and 2 pass; any other value makes both payload accessors throw.
    if (getDelivery() != 0
      && getDelivery() != 1
      && getDelivery() != 2) {
      throw new IllegalStateException("Fields of CLOCK_CONFIGURATION are only accessible when delivery is REQUEST or RESPONSE");
    }
  }

  public final ClockConfiguration setClock(NtpPacket ntpPacket) {
    checkDelivery();

    // A null argument writes a default NtpPacket rather than leaving the payload untouched.
    if (ntpPacket == null) {
      ntpPacket = new NtpPacket();
    }

    byte[] _newPayload = new byte[48];
    // The first word packs leap from bit 0, version from bit 2, mode from bit 5, stratum from bit
    // 8, poll from bit 16 and precision from bit 24; leap 0, version 4 and mode 3 give 0 | 16 | 96
    // = 112 in the lowest bits.
    ByteUtils.writeInt(ntpPacket.leap | ntpPacket.version << 2 | ntpPacket.mode << 5
        | ntpPacket.stratum << 8 | (byte) (ntpPacket.poll & 0xff) << 16
        | (byte) (ntpPacket.precision & 0xff) << 24, _newPayload, 0, 4);
    ByteUtils.writeInt(ntpPacket.rootDelay, _newPayload, 4, 4);
    ByteUtils.writeInt(ntpPacket.rootDispersion, _newPayload, 8, 4);
    ByteUtils.writeInt(ntpPacket.refId, _newPayload, 12, 4);

    // Four 8-byte timestamps fill offsets 16 to 47, after the four 4-byte words at 0 to 15.
    ByteUtils.writeLong(ntpPacket.refTime, _newPayload, 16, 8);
    ByteUtils.writeLong(ntpPacket.originTime, _newPayload, 24, 8);
    ByteUtils.writeLong(ntpPacket.receiveTime, _newPayload, 32, 8);
    ByteUtils.writeLong(ntpPacket.transmitTime, _newPayload, 40, 8);

    setPayload(_newPayload, 0, 48, true);

    return this;
  }

  @Override
  protected final JsonObject addPayloadFields(JsonObject root, Protocol protocol) {
    // Other protocols get null instead of root; under wireless, a delivery outside 0 to 2 leaves
    // root without an ntp field.
    if (protocol == Protocol.WIRELESS) {
      if (getDelivery() == 0 || getDelivery() == 1
          || getDelivery() == 2) {
        root.put("ntp", getClock().toMap(), null);
      }
    } else {
      return null;

    }
    return root;
  }


  /**
   * Parses a new NtpPacket from the current payload on every call.
   */
  public final NtpPacket getClock() {
    checkDelivery();
    return new NtpPacket(getPayload());
  }
}
