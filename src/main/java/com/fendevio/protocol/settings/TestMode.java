/*
 * For the WIRELESS protocol, reports a test-mode setting: a one-byte state that a switch names,
 * then two-byte test-suite and test-case numbers at payload offsets 1 and 3.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import java.util.Locale;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2.Protocol;
import unnamed.SettingDescriptor;
import unnamed.Revision;

@Revision(version=5)
public class TestMode extends SettingDescriptor {

	public TestMode(DeviceSetting setting) {
		super(setting);
	}

    private int getState() {
        return ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + 0, 1);
    }

	@Override
	public final void appendDescription(JsonObject json, Protocol protocol) {
        if (protocol==Protocol.WIRELESS) {
            int state = getState();
            int state2 = getState();
            String state3;
            // Only 0 and 1 have names; any other value keeps its code, so 7 becomes
            // "UNKNOWN_TESTMODE_STATE_0x7".
            switch (state2 & 0xFF) {
                case 0:
                    state3 = "TEST_MODE_DISABLED";
                    break;
                case 1:
                    state3 = "TEST_MODE_ENABLED";
                    break;
                default:
                    state3 = String.format(Locale.ROOT, "UNKNOWN_TESTMODE_STATE_0x%x", state2 & 0xFF);
                    break;
            }
            // The raw state is stored as the value and the name only as its label.
            json.put("state",state,state3);

            json.put("testSuite",ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + 1, 2));

            json.put("testCase",ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + 3, 2));
        }
	}

}
