/*
 * Wraps a curve-path notification whose payload holds three packed coordinate pairs plus an
 * optional contact-number byte, and exposes them as getters, setters and JSON fields. Every
 * accessor first calls requireNotification, so fields can only be read or written when delivery is
 * 0. Each pair shares one three-byte slot at payload offsets 0, 3 and 6, so each setter reads the
 * partner coordinate and re-encodes both together. setContactNumber resizes the payload between
 * nine and ten bytes and sets or clears the opt flag, which getContactNumber checks before reading
 * byte 9.
 */
package com.fendevio.protocol;

import java.util.Locale;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.MessageType;
import unnamed.SessionHint;

@SessionHint(level = 9)
public class CurvePath extends PathMessage
{
	public CurvePath()
	{
		// The no-argument form builds a CURVE_PATH with delivery 0, the notification delivery that
		// every field accessor requires.
		super(MessageType.CURVE_PATH, 0);
	}
	
	public CurvePath(int delivery, int protocolVersion)
	{
		super(delivery, protocolVersion);
	}
	
	public CurvePath(byte[] buffer, int off, int len)
	{
		super(buffer, off, len);
	}
	
	public void requireNotification()
	{
		if (this.getDelivery() != 0)
			throw new IllegalStateException("Fields of CURVE_PATH are only accessible when delivery is NOTIFICATION.");
	}
	
	@Override
	public final int getContactNumber()
	{
		requireNotification();
		
		int number;
		// Byte 9 is read only when the opt flag is set and the payload is at least ten bytes long;
		// otherwise the number defaults to 0, so a nine-byte payload reports 0.
		if (!isOpt() || getPayloadLength() <= 9)
			number = 0;
		else
			number = this.data[headerEnd()+9] & 0xff;
		
		return number;
	}
	
	@Override
	public final InkMessage setContactNumber(int number)
	{
		requireNotification();
		
		// Zero is stored by dropping byte 9: the first nine bytes are copied out and written back
		// as a nine-byte payload with opt cleared.
		if (number == 0)
		{
			if (isOpt())
			{
				byte[] payload = new byte[9];
				ByteUtils.copyBytes(payload, 0, this.data, headerEnd(), 9);
				this.setPayload(payload, 0, 9, false);
			}
		}
		else
		{
			// A nonzero number needs room at byte 9, so a shorter payload is copied into a
			// ten-byte buffer (at most ten bytes taken, the rest left 0) and set back with opt
			// raised before the byte is written.
			if (!isOpt() || getPayloadLength() <= 9)
			{
				byte[] payload = new byte[10];
				ByteUtils.copyBytes(payload, 0, this.data, headerEnd(), Math.min(getPayloadLength(), 10));
				this.setPayload(payload, 0, 10, true);
			}
				
			// Only the low eight bits are kept, so 300 is stored and read back as 44.
			this.data[headerEnd()+9] = (byte)(number & 0xff);
		}
		
		return this;
	}
	
	public final int getDx()
	{
		requireNotification();
		return PathCoordinates.decodeDx(ByteUtils.readInt(this.data, headerEnd()+0, 3));
	}
	
	public final CurvePath setDx(int dx)
	{
		requireNotification();
		
		// Reads the current dy first because both values live in the same three bytes at offset 0;
		// writing dx alone would overwrite dy.
		ByteUtils.writeInt(
			PathCoordinates.encodeDx(dx, getDy()),
			this.data,
			headerEnd()+0,
			3
		);
		return this;
	}
	
	public final int getDy()
	{
		requireNotification();
		return PathCoordinates.decodeDy(ByteUtils.readInt(this.data, headerEnd()+0, 3));
	}
	
	public final CurvePath setDy(int dy)
	{
		requireNotification();
		
		ByteUtils.writeInt(
			PathCoordinates.encodeDx(getDx(), dy),
			this.data,
			headerEnd()+0,
			3
		);
		return this;
	}
	
	public final int getControlPoint1X()
	{
		requireNotification();
		return PathCoordinates.decodeDx(ByteUtils.readInt(this.data, headerEnd()+3, 3));
	}
	
	public final CurvePath setControlPoint1X(int cp1x)
	{
		requireNotification();
		
		// Control point 1 occupies bytes 3 to 5; its Y is read back so both halves are rewritten
		// together.
		ByteUtils.writeInt(
			PathCoordinates.encodeDx(cp1x, getControlPoint1Y()),
			this.data,
			headerEnd()+3,
			3
		);
		return this;
	}
	
	public final int getControlPoint1Y()
	{
		requireNotification();
		return PathCoordinates.decodeDy(ByteUtils.readInt(this.data, headerEnd()+3, 3));
	}
	
	public final CurvePath setControlPoint1Y(int cp1y)
	{
		requireNotification();
		
		ByteUtils.writeInt(
			PathCoordinates.encodeDx(getControlPoint1X(), cp1y),
			this.data,
			headerEnd()+3,
			3
		);
		return this;
	}
	
	public final int getControlPoint2X()
	{
		requireNotification();
		return PathCoordinates.decodeDx(ByteUtils.readInt(this.data, headerEnd()+6, 3));
	}
	
	public final CurvePath setControlPoint2X(int cp2x)
	{
		requireNotification();
		
		// Same scheme as the first control point, at bytes 6 to 8.
		ByteUtils.writeInt(
			PathCoordinates.encodeDx(cp2x, getControlPoint2Y()),
			this.data,
			headerEnd()+6,
			3
		);
		return this;
	}
	
	public final int getControlPoint2Y()
	{
		requireNotification();
		return PathCoordinates.decodeDy(ByteUtils.readInt(this.data, headerEnd()+6, 3));
	}
	
	public final CurvePath setControlPoint2Y(int cp2y)
	{
		requireNotification();
		
		ByteUtils.writeInt(
			PathCoordinates.encodeDx(getControlPoint2X(), cp2y),
			this.data,
			headerEnd()+6,
			3
		);
		return this;
	}
	
	@Override
	protected final JsonObject addPayloadFields(JsonObject json, Protocol protocol)
	{
		JsonObject jfields = null;
		// Values are in tenths of a millimetre, so a dx of 25 prints as "2.5 mm"; Locale.ROOT
		// keeps the decimal point fixed whatever the default locale.
		if (protocol == Protocol.WIRELESS)
		{
			if (getDelivery() == 0)
			{
				json.put("dx", getDx(), String.format(Locale.ROOT, "%1.1f mm", (double)getDx()/10d));
				json.put("dy", getDy(), String.format(Locale.ROOT, "%1.1f mm", (double)getDy()/10d));
				json.put("cpx1", getControlPoint1X(), String.format(Locale.ROOT, "%1.1f mm", (double)getControlPoint1X()/10d));
				json.put("cpy1", getControlPoint1Y(), String.format(Locale.ROOT, "%1.1f mm", (double)getControlPoint1Y()/10d));
				json.put("cpx2", getControlPoint2X(), String.format(Locale.ROOT, "%1.1f mm", (double)getControlPoint2X()/10d));
				json.put("cpy2", getControlPoint2Y(), String.format(Locale.ROOT, "%1.1f mm", (double)getControlPoint2Y()/10d));
				
				jfields = super.addPayloadFields(json, protocol);
			}
		}
		else if (protocol == Protocol.WEB)
		{
			if (getDelivery() == 0)
			{
				// The web form adds a type tag "bez" ahead of the same six coordinates.
				json.put("type", "bez", null);
				json.put("dx", getDx(), String.format(Locale.ROOT, "%1.1f mm", (double)getDx()/10d));
				json.put("dy", getDy(), String.format(Locale.ROOT, "%1.1f mm", (double)getDy()/10d));
				json.put("cpx1", getControlPoint1X(), String.format(Locale.ROOT, "%1.1f mm", (double)getControlPoint1X()/10d));
				json.put("cpy1", getControlPoint1Y(), String.format(Locale.ROOT, "%1.1f mm", (double)getControlPoint1Y()/10d));
				json.put("cpx2", getControlPoint2X(), String.format(Locale.ROOT, "%1.1f mm", (double)getControlPoint2X()/10d));
				json.put("cpy2", getControlPoint2Y(), String.format(Locale.ROOT, "%1.1f mm", (double)getControlPoint2Y()/10d));
				
				// No timing information for curves; dt is sent as 0.
				json.put("dt", 0);
				
				jfields = super.addPayloadFields(json, protocol);
			}
		}
		
		// Stays null when the protocol is neither WIRELESS nor WEB or when delivery is not 0, so
		// callers get no payload fields in those cases.
		return jfields;
	}
}
