package com.fendevio.protocol;

import unnamed.ByteUtils;
import unnamed.MessageType;

/**
 * <p>Base class of the path messages. A path point is a pair of signed 12-bit deltas from the previous point,
 * in tenths of a millimetre, packed into 3 bytes: dx in the high 12 bits, dy in the low 12 bits.</p>
 */
public abstract class PathMessage extends InkMessage {

	protected PathMessage(int type, int delivery) {
		super(type, delivery);
	}

	protected PathMessage(MessageType type, int delivery) {
		super(type, delivery);
	}

	protected PathMessage(byte[] data, int startOffset, int length) {
		super(data, startOffset, length);
	}

	public static final class PathCoordinates {

		public static int encodeDx(int dx, int dy) {
			return ((dx & 0xFFF) << 12) | (dy & 0xFFF);
		}

		public static int decodeDx(int packed) {
			return ByteUtils.getSignedBits(packed, 23, 12);
		}

		public static int decodeDy(int packed) {
			return ByteUtils.getSignedBits(packed, 11, 12);
		}
	}
}
