/*
 * Builds a lookup table, once when the class is initialized, that turns a MessageType ordinal into
 * a fixed case number from 1 to 25. A switch over message types can then branch on these numbers
 * instead of on ordinals, which shift if the enum is reordered. Each constant gets its own try
 * block, so one missing constant leaves only its own slot unset. Slots that are never assigned
 * hold 0, which matches no case label.
 */
package unnamed;

/** Maps {@link MessageType} ordinals to the case indices of a switch statement. */
public final class MessageTypeSwitchMap2 {
    /**
     * Sized from MessageType.values() at load time, so every ordinal has a slot; for example, if
     * DEVICE_STATUS has ordinal 3, element 3 holds 4.
     */
    public static final int[] $SwitchMap$unnamed$MessageType = new int[MessageType.values().length];

    static {
        // NoSuchFieldError is thrown when the named constant does not exist in the MessageType
        // class loaded at run time; swallowing it lets the remaining assignments still run.
        try {
            // NULL maps to case 1; the numbers follow the order of these statements, not
            // necessarily the enum's declaration order.
            $SwitchMap$unnamed$MessageType[MessageType.NULL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.DEVICE_INFORMATION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.PROTOCOL_UPGRADE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.DEVICE_STATUS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.SECURITY_EXCHANGE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.PASSKEY_ENTRY.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.SYNC_BEGIN.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.SNAPSHOT.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.CLOCK_CONFIGURATION.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.DIAGNOSTIC_METADATA.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.DIAGNOSTIC_DATA.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.NEW_FIRMWARE_DATA.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.NEW_FIRMWARE_METADATA.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.DEVICE_RESET.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.VIEWPORT.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.WORKSPACE.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.DEVICE_SETTING.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.CURVE_PATH.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.LINE_PATH.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.STROKE_BEGIN.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.CIRCLE_SHAPE.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.ELLIPSE_SHAPE.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.STROKE_END.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$unnamed$MessageType[MessageType.SYNC_DATA.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        // SYNC_END takes case 25, the highest number; any MessageType constant not listed here
        // keeps 0.
        try {
            $SwitchMap$unnamed$MessageType[MessageType.SYNC_END.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
    }
}
