/*
 * For the WIRELESS protocol, reports a test result: an eight-byte timestamp at payload offset 0,
 * shown raw and as formatted by CalendarFactory, then a one-byte result at offset 8.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import unnamed.ByteUtils;
import unnamed.CalendarFactory;
import unnamed.JsonObject;
import unnamed.Message2.Protocol;
import unnamed.SettingDescriptor;
import unnamed.Revision;

@Revision(version=9)
public class TestResult extends SettingDescriptor {

	public TestResult(DeviceSetting setting) {
		super(setting);
	}

    @Override
	public final void appendDescription(JsonObject json, Protocol protocol) {
        if (protocol == Protocol.WIRELESS) {

            // readLong keeps all eight bytes, which an int could not hold.
            long timestamp = ByteUtils.readLong(setting.data, setting.headerEnd() + 2 + 0, 8);
            json.put("timestamp",timestamp, CalendarFactory.formatTimestamp(timestamp));

            json.put("result",ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + 8, 1));
		}
	}

}
