/*
 * Stroke-end ink message whose payload holds a 2-byte dt in milliseconds at offset 0 and an
 * optional contact-number byte at offset 2. Every field access goes through ensureField, which
 * requires delivery 0 or 3 and can grow the payload. setContactNumber shrinks the payload again
 * when its tail is zero. JSON is produced only for WIRELESS; other protocols return null.
 */
package com.fendevio.protocol;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.MessageType;
import unnamed.RetainedLevelFlag;
import unnamed.SessionHint;

/**
 * <p>Represents the end of an ink stroke.</p>
 *
 */
@SessionHint(level = 2)
@RetainedLevelFlag(enabled=true, level=3)
public class StrokeEnd extends InkMessage {


    // implemented generic behaviour


	@Override
	protected final JsonObject addPayloadFields(JsonObject message, Protocol protocol)
	{
		if (protocol == Protocol.WIRELESS) {
			if (getDelivery() == 0
			 || getDelivery() == 3) {
				// A payload shorter than 2 bytes reports dt as 0 without growing the payload.
				int dt = ensureField(2, false) ?
						ByteUtils.readInt(data, headerEnd() + 0x00000000, 2) :
						0;
				message.put("dt", dt, "ms");
			}
			message = super.addPayloadFields(message, protocol);

		} else {
			message = null;
		}

		return message;
	}


	// contact number


	@Override
	public final int getContactNumber()
	{
		// A payload shorter than 3 bytes reports contact number 0 without extending it.
		return ensureField(3, false) ? 0x000000FF & data[headerEnd() + 2] : 0;
	}


	@Override
	public final InkMessage setContactNumber(int contactNumber)
	{
		boolean shouldExtend = contactNumber != 0;

		// Writing 0 never extends the payload; it only overwrites a byte that already exists.
		if(ensureField(3, shouldExtend)){
			data[headerEnd() + 2] = (byte) (contactNumber & 0x000000FF);

			// Shrink the payload back to 2 bytes when the optional tail is all zeros.
			if(getDelivery() != 3
					&& ByteUtils.isZero(data, headerEnd() + 2 , getPayloadLength() - 2)){
				// E.g. delivery 0 with payload [dt, dt, 0] after setContactNumber(0) is cut to the
				// 2 dt bytes; delivery 3 keeps its 3 bytes.
				byte[] newData = new byte[2];
				ByteUtils.copyBytes(newData, 0, data, headerEnd(), 2);
				setPayload(newData, 0,2,false);
			}
		}
		return this;
	}


	// helper for field access


	private boolean ensureField(int highBit, boolean operationIsSet)
	{
		// delivery 0 is notification, 3 is rejection
		if(getDelivery()!=0
				&& getDelivery()!=3){
			throw new IllegalStateException("Fields of STROKE_END are only " +
					"accessible when delivery is NOTIFICATION or REJECTION.");
		}

		// highBit is the payload length the field needs: 2 for dt, 3 for the contact number.
		boolean accessible = getPayloadLength() >= highBit;

		if(!accessible && operationIsSet) {

			int minLength = getDelivery() == 3
							? 0x00000003
							: 0x00000002;

			// E.g. delivery 0 with an empty payload and highBit 2 grows to 2 bytes, while delivery
			// 3 grows to at least 3; the last setPayload argument is true only above 2 bytes.
			int newPayloadLength = Math.max(highBit, minLength);
			byte[] newData = new byte[newPayloadLength];
			ByteUtils.copyBytes(newData, 0, data, headerEnd(), Math.min(getPayloadLength(), newData.length)); // copy the old data

			setPayload(newData,0, newData.length,newData.length>2); // sets the data for the extended buffer
			accessible = true;
		}

		return accessible;
	}


	public StrokeEnd() {
		super(MessageType.STROKE_END, 0);
	}

	public StrokeEnd(int sessionID, int sequenceNumber) {
		super(sessionID, sequenceNumber);
	}

	public StrokeEnd(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
