package com.fendevio.protocol;

import java.util.Locale;

import unnamed.ByteUtils;
import unnamed.CalendarFactory;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.MessageType;
import unnamed.PenColor;
import unnamed.PenStyle;
import unnamed.RetainedLevelFlag;
import unnamed.SessionHint;

/**
 * <p>Represents the beginning of an ink eraser or pen stroke.</p>
 * <p>Fields are not directly accessible unless there is enough data in the message to decode them.</p>
 */
@SessionHint(level = 13)
@RetainedLevelFlag(enabled=true, level=24)
public class StrokeBegin extends InkMessage
{

    // implemented generic behaviour


	@Override
	protected final JsonObject addPayloadFields(JsonObject message, Protocol protocol)
	{
		if (protocol == Protocol.WIRELESS) {

			if (getDelivery() == 0
			 || getDelivery() == 3) {
				message.put("t", getTime(), CalendarFactory.formatTime(getTime()));
				message.put("objectKind", getObjectKind(), ObjectKind.kindName(getObjectKind()));

				if (ObjectKind.isPenKind(getObjectKind())) {
					message.put("nibSize", getNibSize(),
							String.format(Locale.ROOT, "%1.1f mm", getNibSize() * 0.5));
				}
				message.put("x", getX(),
						String.format(Locale.ROOT, "%1.1f mm", getX() / 10.0));
				message.put("y", getY(),
						String.format(Locale.ROOT, "%1.1f mm", getY() / 10.0));
				if (getDelivery() == 3) {
					if (getDelivery() != 3) {
						throw new IllegalStateException(
								"Fields of STROKE_BEGIN are only accessible when delivery " +
								"is NOTIFICATION or REJECTION.");
					}
					final int rejectedOffset = 16;
					final boolean hasRejectedTime = getPayloadLength() - rejectedOffset >= 8;
					final long rejectedTime =
							hasRejectedTime
							? ByteUtils.readLong(data, headerEnd() + rejectedOffset, 8) : 0;

					message.put("rejected", rejectedTime, CalendarFactory.formatTime(rejectedTime));
				}
			}
			message = super.addPayloadFields(message, protocol);

		} else if (protocol == Protocol.WEB) {
			if (getDelivery() == 0) {
				message.put("seqID", 0);
				if (ObjectKind.isPenKind(getObjectKind())) {
					message.put("type", 2, "InkStroke");
				} else {
					message.put("type", 1, "EraseStroke");
				}
				message.put("time", getTime());
				message.put("x", getX());
				message.put("y", getY());
				if (ObjectKind.isPenKind(getObjectKind())) {
					message.put("color",
							ObjectKind.penStyleFor(getObjectKind()).toString(), null);
					message.put("nibSize", getNibSize());
				}
				message.put("paths", new JsonArray(), null);

				message = super.addPayloadFields(message, protocol);
			} else {
				message = null;
			}
		} else {
			message = null;
		}
		return message;
	}


	@Override
	protected final void defineFields(final FieldMap map)
	{
		switch (getDelivery()) {
			case 0:
			case 3:
				map.addField(new Field2("objectKind",   0, ObjectKind.kindMask,  ObjectKind.kindShift));
				map.addField(new Field2("nibSize", map.first, NibSizeLayout.nibSizeStart, NibSizeLayout.nibSizeEnd));
				map.addField(new Field2("t",            map.first, 8));
				map.addField(new Field2("x",            map.first, 2));
				map.addField(new Field2("y",            map.first, 2));
				map.addField(new Field2("contactNumber",map.first, 1));
				map.addField(new Field2("px",           map.first, 1));
				map.addField(new Field2("py",           map.first, 1));

				if (getDelivery() == 3) {
					map.addField(new Field2("rejected",    map.first, 8));
				}
				break;
			default:
				break;
		}
	}


	// implemented specific behaviour


	/**
	 * @return Returns the contact number, or zero when the field is not present.
	 */
	@Override
	public final int getContactNumber()
	{
		return ensureField(14, false) ? 0x000000FF & data[headerEnd() + 13] : 0;
	}


	@Override
	public final InkMessage setContactNumber(int contactNumber)
	{
		boolean shouldExtend = contactNumber != 0;

		if(ensureField(14, shouldExtend)){
			data[headerEnd() + 13] = (byte) (contactNumber & 0x000000FF);

			// Shrink the payload back to 13 bytes when the optional tail is all zeros.
			if(getDelivery() != 3
					&& ByteUtils.isZero(data, headerEnd() + 13 , getPayloadLength() - 13)){
				byte[] newData = new byte[13];
				ByteUtils.copyBytes(newData, 0, data, headerEnd(), 13);
				setPayload(newData, 0,13,false);
			}
		}
		return this;
	}


	// objectKind


	/**
	 * @return Returns the kind of object making the ink stroke, or zero when the field is not present.
	 */
	public final int getObjectKind()
	{
		return ensureField(1,false)?
				ByteUtils.getBits(readHeaderByte(), ObjectKind.kindMask, ObjectKind.kindShift):
				0;
	}


	public final StrokeBegin setObjectKind(int objectKind)
	{
		assert objectKind >= 0 && objectKind <= 6;

		if(ensureField(1,true)){
			writeHeaderByte(ByteUtils.setBits(readHeaderByte(), objectKind, ObjectKind.kindMask,  ObjectKind.kindShift));
		}
		return this;
	}


	// nibSize


	/**
	 * @return Returns the width of the ink pen nib in units of 0.5 mm, or zero when the field is not present.
	 */
	public final int getNibSize()
	{
		if(ensureField(1,false)){
			if(!ObjectKind.isPenKind(getObjectKind())){
				throw new IllegalStateException("Field " + "nibSize"  + " is only accessible " +
					"when stroke was made by a pen.");
			}
			return ByteUtils.getBits(readHeaderByte(), NibSizeLayout.nibSizeStart, NibSizeLayout.nibSizeEnd);
		}
		return 0;
	}


	public final StrokeBegin setNibSize(int nibSize)
	{
		if(ensureField(1,true)){
			if(!ObjectKind.isPenKind(getObjectKind())){
				throw new IllegalStateException("Field " + "nibSize"  + " is only accessible " +
					"when stroke was made by a pen.");
			}
			writeHeaderByte(ByteUtils.setBits(readHeaderByte(), nibSize, NibSizeLayout.nibSizeStart, NibSizeLayout.nibSizeEnd));
		}
		return this;
	}


	// time


	/**
	 * @return Returns the time, or zero when the field is not present.
	 */
	public final long getTime()
	{
		return ensureField(9, false) ?
					ByteUtils.readLong(data, headerEnd() + 0x00000001, 8) :
					0;
	}


	public final StrokeBegin setTime(long time)
	{
		if(ensureField(9,true)){
			ByteUtils.writeLong(time, data, headerEnd() + 0x00000001, 8);
		}
		return this;
	}


	// x


	public final StrokeBegin setX(int x)
	{
		// high byte
		int bigX = x >> 16;

		boolean shouldExtend = bigX != 0;

		if(ensureField(15, shouldExtend)){
			ByteUtils.writeIntValue(bigX, data, headerEnd() + 14, 1);
			// Shrink the payload back to 13 bytes when the optional tail is all zeros.
			if(getDelivery() != 3
					&& ByteUtils.isZero(data, headerEnd() + 13 , getPayloadLength() - 13)){
				byte[] newData = new byte[13];
				ByteUtils.copyBytes(newData, 0, data, headerEnd(), 13);
				setPayload(newData, 0,13,false);
			}
		}

		// fill low bytes
		int smallX = 0xFFFF & x;

		if(ensureField(11,true)){
			ByteUtils.writeInt(smallX, data, headerEnd() + 9, 2);
		}

		return this;
	}


	public final int getX()
	{
		int bigX = ensureField(15, false) ?
					ByteUtils.readSignedInt(data, headerEnd() + 14, 1) :
					0;
		bigX = bigX << 16;
		int smallX =  ensureField(11, false) ?
				ByteUtils.readInt(data, headerEnd() + 9, 2) :
				0;

		return bigX | smallX;
	}


	// y


	public final StrokeBegin setY(int y)
	{

		int bigY = y >> 16;
		boolean shouldExtend = bigY != 0;

		if(ensureField(16, shouldExtend)){
			ByteUtils.writeIntValue(bigY, data, headerEnd() + 15, 1);
			// Shrink the payload back to 13 bytes when the optional tail is all zeros.
			if(getDelivery() != 3
					&& ByteUtils.isZero(data, headerEnd() + 13 , getPayloadLength() - 13)){
				byte[] newData = new byte[13];
				ByteUtils.copyBytes(newData, 0, data, headerEnd(), 13);
				setPayload(newData, 0,13,false);
			}
		}
		// set low bytes
		int smallY = 0xFFFF & y;
		if(ensureField(13,true)){
			ByteUtils.writeInt(smallY, data, headerEnd() + 11, 2);
		}
		return this;
	}


	public final int getY()
	{

		int bigY = ensureField(16, false) ?
				ByteUtils.readSignedInt(data, headerEnd() + 15, 1) :
				0;

		bigY = bigY << 16;
		// get low bytes
		int smallY = ensureField(13, false) ?
				ByteUtils.readInt(data, headerEnd() + 11, 2) : 0;
		return bigY | smallY;
	}


	// provides accessible data for client applications

	public static final class NibSizeLayout
	{
		public static final int nibSizeStart   = ObjectKind.kindMask - ObjectKind.kindShift;
		public static final int nibSizeEnd     = nibSizeStart + 1;
		public static final int nibSizeMask    =  ~((0xFFFFFFFF) << nibSizeEnd);
		public static final int nibSizeRounding = (int) Math.round(4.0);
	}

	/** Kinds of objects that can make a stroke. */
	public static final class ObjectKind
	{
		public static int kindMask             = 0x00000007;
		public static int kindShift            = 0x00000003;

		public static String kindName(int kind)
		{
			switch(kind){
				case  0:
					return "FINGER_ERASER";

				case  1:
					return "BLACK_PEN";

				case  2:
					return "RED_PEN";

				case  3:
					return "GREEN_PEN";

				case  4:
					return "BLUE_PEN";

				case  5:
					return "YELLOW_HIGHLIGHTER";

				case  6:
					return "TELEPOINTER";

				case  7:
					return "RESERVED2";

				default:
					return String.format(Locale.ROOT, "UNKNOWN_OBJECTKIND_0x%08x", kind);
			}
		}

		public static boolean isPenKind(int value)
		{
			return value > 0 && value <= 5;
		}

		public static PenStyle penStyleFor(int objectKind)
		{
			switch (objectKind) {
				case  1:
					return PenColor.BLACK;
				case  2:
					return PenColor.RED;
				case  3:
					return PenColor.GREEN;
				case  4:
					return PenColor.BLUE;
				case  5:
					return PenColor.YELLOW;
				case  6:
					return PenColor.TELEPOINTER;
				default:
					return null;
			}
		}
	}


	// provides private encapsulation of data storage layout


	public StrokeBegin() { super(MessageType.STROKE_BEGIN, 0); }


	public StrokeBegin(int sessionID, int sequenceNumber) { super(sessionID, sequenceNumber); }


	public StrokeBegin(byte[] data, int startOffset, int length) { super(data, startOffset, length); }


	/**
	 * <p>Checks that the payload holds at least {@code highBit} bytes; for set operations a shorter payload is
	 * extended first.</p>
	 *
	 * @param highBit         Payload length needed to access the field.
	 * @param operationIsSet  Whether the payload may be extended.
	 * @return Returns whether the field is accessible.
	 */
	private boolean ensureField(int highBit,boolean operationIsSet)
	{


		// delivery 0 is notification, 3 is rejection
		if(getDelivery()!=0
				&& getDelivery()!=3){
			throw new IllegalStateException("Fields of STROKE_BEGIN are only " +
					"accessible when delivery is NOTIFICATION or REJECTION.");
		}


		boolean accessible = getPayloadLength() >= highBit;


		if(!accessible && operationIsSet) {

			int minLength = this.getDelivery() == 3
			? 24
			: 13;


			int newPayloadLength = Math.max(highBit, minLength);
			byte[] newData = new byte[newPayloadLength];
			ByteUtils.copyBytes(newData, 0, data, headerEnd(), Math.min(getPayloadLength(), newData.length)); // copy the old data

			setPayload(newData,0, newData.length,newData.length>13); // sets the data for the extended buffer
			accessible = true;
		}

		return accessible;
	}


	// helper for objectKind and nibSize

	private void writeHeaderByte(int value)
	{
		ByteUtils.writeInt(value, data, headerEnd() + 0x00000000, 1);
	}


	// helper for objectKind and nibSize


	private int readHeaderByte()
	{
		return ByteUtils.readInt(data,  headerEnd() + 0x00000000, 1);
	}


}
