/*
 * Decodes a ten-byte touch record from a device setting into JSON, and only for the WIRELESS
 * protocol. Each private getter reads one field at a fixed offset counted from headerEnd() + 2:
 * the event id (2 bytes at 0), kind and icon (1 byte each at 2 and 3), then x, y and radius (2
 * bytes each at 4, 6 and 8). appendDescription pairs each raw value with a readable form: hex, a
 * kind name, an icon description or millimetres.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import java.util.Locale;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2.Protocol;
import unnamed.Numbers;
import unnamed.SettingDescriptor;
import unnamed.Revision;

@Revision(version=10)
public class MostRecentTouchInput extends SettingDescriptor {

	public MostRecentTouchInput(DeviceSetting setting) {
		super(setting);
	}

    private int getEventId() {
        return ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + 0, 2);
    }

    private int getKind() {
        return ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + 2, 1);
    }

    private int getIcon() {
        return ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + 3, 1);
    }

    private int getX() {
        return ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + 4, 2);
    }

    private int getY() {
        return ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + 6, 2);
    }

    private int getRadius() {
        return ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + 8, 2);
    }

	@Override
	public final void appendDescription(JsonObject json, Protocol protocol) {
        if (protocol == Protocol.WIRELESS) {

            // The label is zero-padded to four hex digits, so an id of 26 reads "0x001a".
            json.put("eventId", getEventId(), String.format(Locale.ROOT,"0x%04x", getEventId()));

            int kind = getKind();
            int kind2 = getKind();
            String kind3;
            // Only codes 0 to 2 have names; any other code keeps its number, so 5 becomes
            // "UNKNOWN_MOST_RECENT_TOUCH_INPUT_KIND_0x5".
            switch (kind2) {
                case 0:
                    kind3 = "NONE";
                    break;
                case 1:
                    kind3 = "PEN";
                    break;
                case 2:
                    kind3 = "FINGER_ERASER";
                    break;
                default:
                    kind3 = String.format(Locale.ROOT, "UNKNOWN_MOST_RECENT_TOUCH_INPUT_KIND_0x%x", kind2);
                    break;
            }
            json.put("kind",kind,kind3);

            json.put("icon",getIcon(), IlluminatedIcon.IconKind.describeKind(getIcon()));

            // Raw x, y and radius count tenths of a millimetre: 253 is divided to 25.3 and shown
            // with an " mm" suffix.
            json.put("x",getX(),String.format(Locale.ROOT, "%s mm",Numbers.format(getX()/10.0)));

            json.put("y",getY(),String.format(Locale.ROOT, "%s mm",Numbers.format(getY()/10.0)));

            json.put("radius",getRadius(),String.format(Locale.ROOT, "%s mm",Numbers.format(getRadius()/10.0)));

		}
	}

}
