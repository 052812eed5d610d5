package com.fendevio.protocol;

import java.util.Locale;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.MessageType;
import unnamed.SessionHint;

/**
 * LINE_PATH message: a straight line from the pen position by (dx, dy), packed into 3 bytes (see
 * {@link PathMessage}), optionally followed by the contact number.
 **/
@SessionHint(level = 3)
public class LinePath extends PathMessage
{
	public LinePath()
	{
		super(MessageType.LINE_PATH, 0);
	}
	
	public LinePath(int delivery, int protocolVersion)
	{
		super(delivery, protocolVersion);
	}
	
	public LinePath(byte[] buffer, int off, int len)
	{
		super(buffer, off, len);
	}
	
	public void requireNotification()
	{
		if (this.getDelivery() != 0)
			throw new IllegalStateException("Fields of LINE_PATH are only accessible when delivery is NOTIFICATION.");
	}
	
	@Override
	public final int getContactNumber()
	{
		requireNotification();
		return (!isOpt() || getPayloadLength() <= 3) ? 0 : this.data[headerEnd()+3] & 0xff;
	}
	
	@Override
	public final InkMessage setContactNumber(int number)
	{
		requireNotification();
		
		if (number == 0)
		{
			if (isOpt())
			{
				byte[] payload = new byte[3];
				ByteUtils.copyBytes(payload, 0, this.data, headerEnd(), 3);
				this.setPayload(payload, 0, 3, false);
			}
		}
		else
		{
			if (!isOpt() || getPayloadLength() <= 3)
			{
				byte[] payload = new byte[4];
				ByteUtils.copyBytes(payload, 0, this.data, headerEnd(), Math.min(getPayloadLength(), 4));
				this.setPayload(payload, 0, 4, true);
			}
			this.data[headerEnd()+3] = (byte)(number & 0xff);
		}
		return this;
	}
	
	public final int getDx()
	{
		requireNotification();
		return PathCoordinates.decodeDx(ByteUtils.readInt(this.data, headerEnd(), 3));
	}
	
	public final int getDy()
	{
		requireNotification();
		return PathCoordinates.decodeDy(ByteUtils.readInt(this.data, headerEnd(), 3));
	}
	
	public final LinePath setDx(int dx)
	{
		return setDelta(dx, getDy());
	}
	
	public final LinePath setDy(int dy)
	{
		return setDelta(getDx(), dy);
	}
	
	public final LinePath setDelta(int dx, int dy)
	{
		requireNotification();
		ByteUtils.writeInt(PathCoordinates.encodeDx(dx, dy), this.data, headerEnd(), 3);
		return this;
	}
	
	@Override
	protected final JsonObject addPayloadFields(JsonObject json, Protocol protocol)
	{
		if (getDelivery() != 0 || (protocol != Protocol.WIRELESS && protocol != Protocol.WEB))
			return null;
		
		if (protocol == Protocol.WEB)
			json.put("type", "line", null);
		json.put("dx", getDx(), String.format(Locale.ROOT, "%1.1f mm", getDx()/10d));
		json.put("dy", getDy(), String.format(Locale.ROOT, "%1.1f mm", getDy()/10d));
		return super.addPayloadFields(json, protocol);
	}
}
