/*
 * Describes an icon's LED state for the wireless protocol: a one-byte icon kind at payload offset
 * 0, named through IlluminatedIcon.IconKind, and a two-byte state word at offset 1.
 * describeLedState splits the word into color, illumination and intensity, then describeColor and
 * describeIllumination turn the first two into text. Those helpers throw IllegalArgumentException
 * for values outside 0 to 3. The two-bit masks in describeLedState keep every value from the state
 * word inside that range.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

import java.util.Locale;

import unnamed.ByteUtils;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.Revision;
import unnamed.SettingDescriptor;
import unnamed.StatusText;

/**
 * Icon kind with its LED state: color in bits 15-14, illumination in bits 13-12, intensity in bits 11-0.
 */
@Revision(version = 3)
public class IlluminatedIconState extends SettingDescriptor {

    @Override
    public final void appendDescription(final JsonObject output, final Message2.Protocol protocol) {
        if (protocol == Message2.Protocol.WIRELESS) {
            output.put("icon", getIcon(), IlluminatedIcon.IconKind.describeKind(getIcon()));

            final int state = getLedState();

            // The description pairs the decoded text with the raw word in four lowercase hex
            // digits, for example BLUE, SOLID at 100% intensity (0x7fff).
            output.put("state", state, String.format(Locale.ROOT, "%s (0x%04x)", describeLedState(getLedState()), getLedState()));
        }
    }

    public IlluminatedIconState(final DeviceSetting setting) {
        super(setting);
    }

    private static final int SIZE_ICON = 1;
    private static final int SIZE_ICON_STATE = 2;
    private static final int OFFSET_ICON = 0;
    private static final int OFFSET_ICON_STATE = OFFSET_ICON + SIZE_ICON;

    private static final int LED_COLOR_SHIFT = 14;
    private static final int LED_COLOR_MASK = 0x3;

    private static final int LED_ILLUM_SHIFT = 12;
    private static final int LED_ILLUM_MASK = 0x3;

    /**
     * Intensity is the low 12 bits, and full scale is the same 0xFFF, so the raw value maps
     * linearly onto 0 to 100 percent.
     */
    private static final int LED_INTENSITY_MASK = 0xFFF;

    private static final int LED_MAX_INTENSITY = 0xFFF;

    private static final int LED_COLOR_GREEN = 0x00;
    private static final int LED_COLOR_BLUE = 0x01;
    private static final int LED_COLOR_AMBER = 0x02;
    private static final int LED_COLOR_RED = 0x03;

    private static final int LED_ILLUM_OFF = 0x00;
    private static final int LED_ILLUM_BLINK = 0x01;
    private static final int LED_ILLUM_PATTERN = 0x02;
    private static final int LED_ILLUM_SOLID = 0x03;

    private int getIcon() {
        return ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_ICON, SIZE_ICON);
    }

    private int getLedState() {
        return ByteUtils.readInt(setting.data, setting.headerEnd() + 2 + OFFSET_ICON_STATE, SIZE_ICON_STATE);
    }

    private static String describeLedState(final int state) {

        // Color is (state >> 14) & 3 and illumination is (state >> 12) & 3. For example, 0x7FFF
        // gives color 1 (BLUE) and illumination 3 (SOLID).
        final int color = (state >> LED_COLOR_SHIFT) & LED_COLOR_MASK;
        final int illum = (state >> LED_ILLUM_SHIFT) & LED_ILLUM_MASK;
        // Scales to a rounded percentage. For example, 0x800 is 2048, and 2048 × 100 / 4095 is
        // about 50.01, which rounds to 50.
        final int intensity = (int) Math.round((state & LED_INTENSITY_MASK) * 100.0 / LED_MAX_INTENSITY);

        // An OFF illumination returns just OFF and skips color and intensity, even when those bits
        // are set. For example, 0xC800 has color bits 3 but illumination 0, so it reads OFF.
        if (illum == LED_ILLUM_OFF) {
            return "OFF";
        }

        // Both helpers receive Locale.ROOT, so the text uses the constant names. For example,
        // 0xB800 gives color 2, illumination 3 and intensity 0x800, which reads AMBER, SOLID at
        // 50% intensity.
        return String.format("%s, %s at %d%% intensity",
                describeColor(color, Locale.ROOT), describeIllumination(illum, Locale.ROOT), intensity);
    }

    // English locales get a descriptive text, all others the constant's name
    private static String describeColor(final int color, final Locale locale) {
        final String description;

        // A null locale and Locale.ROOT both take the name branch before any language is compared.
        // In the English branch, green and blue count as not an error, while amber and red count
        // as an error.
        if (locale != null && locale != Locale.ROOT && StatusText.compareNullableIgnoreCase(locale.getLanguage(), "en") == 0) {
            switch (color) {

                case LED_COLOR_GREEN:
                    description = "not an error condition";
                    break;

                case LED_COLOR_BLUE:
                    description = "not an error condition";
                    break;

                case LED_COLOR_AMBER:
                    description = "an error condition";
                    break;

                case LED_COLOR_RED:
                    description = "an error condition";
                    break;

                default:
                    // Any value outside 0 to 3 throws, so callers must pass a value already masked
                    // to two bits.
                    throw new IllegalArgumentException(String.format(Locale.ROOT, "Illegal LED color: %d", color));
            }
        } else {
            switch (color) {

                case LED_COLOR_GREEN:
                    description = "GREEN";
                    break;

                case LED_COLOR_BLUE:
                    description = "BLUE";
                    break;

                case LED_COLOR_AMBER:
                    description = "AMBER";
                    break;

                case LED_COLOR_RED:
                    description = "RED";
                    break;

                default:
                    throw new IllegalArgumentException(String.format(Locale.ROOT, "Illegal LED color: %d", color));
            }
        }

        return description;
    }

    // English locales get a descriptive text, all others the constant's name
    private static String describeIllumination(final int illum, final Locale locale) {
        final String description;

        // Uses the same locale test as describeColor, so null and Locale.ROOT also get the
        // constant names here.
        if (locale != null && locale != Locale.ROOT && StatusText.compareNullableIgnoreCase(locale.getLanguage(), "en") == 0) {
            switch (illum) {

                case LED_ILLUM_OFF:
                    description = "unlit";
                    break;

                case LED_ILLUM_BLINK:
                    description = "toggle between lit/unlit states at a fixed frequency";
                    break;

                case LED_ILLUM_PATTERN:
                    description = "toggle between lit/unlit states according to pattern described by condition code";
                    break;

                case LED_ILLUM_SOLID:
                    description = "lit";
                    break;

                default:
                    throw new IllegalArgumentException(String.format(Locale.ROOT,
                            "Illegal illumination: %d", illum));
            }
        } else {
            switch (illum) {

                case LED_ILLUM_OFF:
                    description = "OFF";
                    break;

                case LED_ILLUM_BLINK:
                    description = "BLINK";
                    break;

                case LED_ILLUM_PATTERN:
                    description = "PATTERN";
                    break;

                case LED_ILLUM_SOLID:
                    description = "SOLID";
                    break;

                default:
                    throw new IllegalArgumentException(String.format(Locale.ROOT,
                            "Illegal illumination style: %d", illum));
            }
        }

        return description;
    }
}
