/*
 * Models a device-reset request whose single payload byte carries four flags in bits 7 to 4. These
 * flags can be read only when delivery is 1 (request), which requireRequest enforces by throwing
 * an exception. For the wireless protocol, addPayloadFields decodes each bit into a JSON boolean;
 * other protocols get null.
 */
package com.fendevio.protocol;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.RetainedLevelMarker;

/**
 * <p>Requests a device reset.</p>
 * 
 * <table>
 * <tr><th>Delivery</th> <th>Field</th> <th>Offset(octets)</th> <th>Bit</th></tr>
 * <tr><td>REQUEST</td> <td>resetPower</td> <td>0</td> <td>7</td></tr>
 * <tr><td>&nbsp;</td> <td>resetStrokes</td> <td>0</td> <td>6</td></tr>
 * <tr><td>&nbsp;</td> <td>resetUserConfiguration</td> <td>0</td> <td>5</td></tr>
 * <tr><td>&nbsp;</td> <td>stayConnected</td> <td>0</td> <td>4</td></tr>
 * </table>
 */
@RetainedLevelMarker(level = 1)
public class DeviceReset extends Message2
{
	public DeviceReset()
	{
		super(MessageType.DEVICE_RESET, 0);
	}

	public DeviceReset(int delivery)
	{
		super(MessageType.DEVICE_RESET, delivery);
	}
	
	public DeviceReset(int delivery, int protocolVersion)
	{
		super(delivery, protocolVersion);
	}
	
	public DeviceReset(byte[] buffer, int off, int len)
	{
		super(buffer, off, len);
	}

	public final boolean getResetStrokes()
	{
		requireRequest();
		// Masking with 0xff turns the signed byte into 0 to 255 before the bit test, so bit 6 of
		// byte 0 reports the strokes flag.
		return ByteUtils.getBit(data[headerEnd()+0] & 0xff, 6);
	}

	@Override
	protected final JsonObject addPayloadFields(JsonObject json, Protocol protocol)
	{
		// For WIRELESS the json is returned even when delivery is not 1, just without the four
		// flags; any other protocol yields null.
		if (protocol == Protocol.WIRELESS)
		{
			if (getDelivery() == 1)
			{
				requireRequest();
				json.put("resetPower", ByteUtils.getBit(data[headerEnd()+0] & 0xff, 7));
				json.put("resetStrokes", getResetStrokes());
				requireRequest();
				json.put("resetUserConfiguration", ByteUtils.getBit(data[headerEnd()+0] & 0xff, 5));
				requireRequest();
				json.put("stayConnected", ByteUtils.getBit(data[headerEnd()+0] & 0xff, 4));
			}
		}
		else
			return null;

		return json;
	}

	public void requireRequest()
	{
		if (getDelivery() != 1)
			throw new UnsupportedOperationException("Fields of DEVICE_RESET are only available when message delivery is REQUEST");
	}
}
