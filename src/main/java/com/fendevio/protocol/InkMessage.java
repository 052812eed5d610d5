package com.fendevio.protocol;

import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;

/**
 * <p>Base class of the messages that draw a stroke (begin, paths, shapes, end); each names the contact, the
 * pen or finger on the board, that makes the stroke.</p>
 */
public abstract class InkMessage extends Message2 {

	protected InkMessage(int type, int delivery) {
		super(type, delivery);
	}

	protected InkMessage(MessageType type, int delivery) {
		super(type, delivery);
	}

	protected InkMessage(byte[] data, int startOffset, int length) {
		super(data, startOffset, length);
	}

	public abstract int getContactNumber();

	public abstract InkMessage setContactNumber(int contactNumber);

	/**
	 * @return Returns the identifier of the stroke the message belongs to: its contact number.
	 */
	public final int getStrokeId() {
		return getContactNumber();
	}

	public static boolean isDrawingType(MessageType type) {
		switch (type) {
			case STROKE_BEGIN:
			case STROKE_END:
			case LINE_PATH:
			case CURVE_PATH:
			case CIRCLE_SHAPE:
			case ELLIPSE_SHAPE:
				return true;
			default:
				return false;
		}
	}

	@Override
	protected JsonObject addPayloadFields(JsonObject message, Protocol protocol) {
		if (protocol == Protocol.WIRELESS) {
			message.put("contactNumber", getContactNumber());
		}
		return message;
	}
}
