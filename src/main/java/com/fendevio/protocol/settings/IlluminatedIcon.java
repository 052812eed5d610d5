/*
 * Describes an illuminated icon setting for the wireless protocol by its one-byte kind at payload
 * offset 0. The nested IconKind maps a kind number to its name. IlluminatedIconState uses it too,
 * so the kind codes and their names are defined in one place.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import java.util.Locale;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.Revision;
import unnamed.SettingDescriptor;

/**
 * Kind of an illuminated icon.
 */
@Revision(version = 1)
public class IlluminatedIcon extends SettingDescriptor {

    @Override
    public final void appendDescription(final JsonObject output, final Message2.Protocol protocol) {
        if (protocol == Message2.Protocol.WIRELESS) {
            // getIconKind is called twice, once for the number and once for its name, and both
            // calls read the same byte.
            output.put("icon", getIconKind(), IconKind.describeKind(getIconKind()));
        }
    }

    public IlluminatedIcon(final DeviceSetting setting) {
        super(setting);
    }

    private static final int SIZE_ICON_KIND = 1;
    private static final int OFFSET_ICON_KIND = 0;

    /**
     * Holds only the kind codes and the static describeKind, which both icon settings call.
     */
    public static final class IconKind {

        private static final int ICON_KIND_NONE = 0;

        private static final int ICON_KIND_STATUS_ICON = 1;
        private static final int ICON_KIND_BLUETOOTH_ICON = 2;
        private static final int ICON_KIND_USB_ICON = 3;
        private static final int ICON_KIND_SNAPSHOT_ICON = 4;

        /**
         * Codes 0 to 4 have names. Any other value yields the unknown form in lowercase hex, so 9
         * gives UNKNOWN_ILLUMINATED_ICON_KIND_0x9 and 26 gives UNKNOWN_ILLUMINATED_ICON_KIND_0x1a.
         */
        public static String describeKind(final int kind) {
            final String description;
            switch (kind) {

                case ICON_KIND_NONE:
                    description = "NONE";
                    break;

                case ICON_KIND_STATUS_ICON:
                    description = "STATUS_ICON";
                    break;

                case ICON_KIND_BLUETOOTH_ICON:
                    description = "BLUETOOTH_ICON";
                    break;

                case ICON_KIND_USB_ICON:
                    description = "USB_ICON";
                    break;

                case ICON_KIND_SNAPSHOT_ICON:
                    description = "SNAPSHOT_ICON";
                    break;

                default:
                    description = String.format(Locale.ROOT, "UNKNOWN_ILLUMINATED_ICON_KIND_0x%x", kind);
                    break;
            }

            return description;
        }
    }

    private int getIconKind() {
        return ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_ICON_KIND, SIZE_ICON_KIND);
    }
}
