package unnamed;

import java.util.Locale;

/** Represents strings for status codes and help messages. */
public final class StatusText {
    /** Help codes and their messages. */
    public static final class HelpMessages {
        /** Compile-time constants for all help codes. */
        public static final int
            NONE = 0,
            BOARD_NEEDS_CLEANING = 0x01,
            USE_DIFFERENT_USB_DRIVE = 0x02,
            OBJECT_BLOCKING_BEZEL = 0x03,
            RETRY_FIRMWARE_UPDATE = 0x04,
            CAMERA_MAINTENANCE_REQUIRED = 0x05,
            BOARD_NEEDS_RESTART = 0x06,
            CONNECTION_TAKING_TOO_LONG = 0x07,
            CONTACT_TECHNICAL_SUPPORT = -1;

        /** The set of all help codes. */
        public static final int[] helpCodes = { 0, -1, 1, 2, 3, 4, 5, 6, 7 };

        /** Returns the help message for the specified code. */
        public static final String helpText(final int code) {
            final Locale locale = Locale.ROOT;
            final String text;

            if ((locale != null) && (compareNullableIgnoreCase(locale.getLanguage(), "en") == 0)) {
                switch (code) {
                case NONE:
                    text = "";
                    break;

                case BOARD_NEEDS_CLEANING:
                    text = "Board needs cleaning";
                    break;

                case BOARD_NEEDS_RESTART:
                    text = "Board needs restart";
                    break;

                case CAMERA_MAINTENANCE_REQUIRED:
                    text = "Camera maintenance required";
                    break;

                case CONNECTION_TAKING_TOO_LONG:
                    text = "Connection taking too long";
                    break;

                case CONTACT_TECHNICAL_SUPPORT:
                    text = "Contact technical support";
                    break;

                case OBJECT_BLOCKING_BEZEL:
                    text = "Remove object from bezel";
                    break;

                case RETRY_FIRMWARE_UPDATE:
                    text = "Retry firmware update";
                    break;

                case USE_DIFFERENT_USB_DRIVE:
                    text = "Use different USB drive";
                    break;

                default:
                    // The generic help message.
                    text = "Contact technical support";
                    break;
                }

                return text;
            }

            switch (code) {
            case NONE:
                text = "NONE";
                break;

            case BOARD_NEEDS_CLEANING:
                text = "BOARD_NEEDS_CLEANING";
                break;

            case BOARD_NEEDS_RESTART:
                text = "BOARD_NEEDS_RESTART";
                break;

            case CAMERA_MAINTENANCE_REQUIRED:
                text = "CAMERA_MAINTENANCE_REQUIRED";
                break;

            case CONNECTION_TAKING_TOO_LONG:
                text = "CONNECTION_TAKING_TOO_LONG";
                break;

            case CONTACT_TECHNICAL_SUPPORT:
                text = "CONTACT_TECHNICAL_SUPPORT";
                break;

            case OBJECT_BLOCKING_BEZEL:
                text = "OBJECT_BLOCKING_BEZEL";
                break;

            case RETRY_FIRMWARE_UPDATE:
                text = "RETRY_FIRMWARE_UPDATE";
                break;

            case USE_DIFFERENT_USB_DRIVE:
                text = "USE_DIFFERENT_USB_DRIVE";
                break;

            default:
                text = String.format(Locale.ROOT, "UNKNOWN_HELP_0x%08x", code);
                break;
            }

            return text;
        }
    }

    /** A triple of integers. */
    public static final class Triple {
        /** The first integer. */
        public final int first,

        /** The second integer. */
        second,

        /** The third integer. */
        third;

        /**
         * Creates a triple of integers.
         * @param first the first integer
         * @param second the second integer
         * @param third the third integer
         */
        public Triple(final int first, final int second, final int third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    /** Returns -1 if bit 0x0800 of the value is set, 0 otherwise. */
    public static int parseFlag(final int value) {
        final int HELP_MASK = 0x0800;

        return (value & HELP_MASK) == 0 ? 0 : 0xFFFFFFFF;
    }

    /**
     * Compares {@link String strings} in a {@code null}-safe fashion, ignoring case.
     * @param string1 the first string
     * @param string2 the second string
     * @return a negative integral value if {@code string1} precedes {@code string2};
     * a positive value if {@code string1} follows {@code string2}; zero if both
     * strings are equal or both are {@code null} or empty. A {@code null} or empty
     * string precedes any other string.
     */
    public static int compareNullableIgnoreCase(final String string1, final String string2) {
        return isNullOrEmpty(string1) ?
            isNullOrEmpty(string2) ? 0 : -1 :
                isNullOrEmpty(string2) ? 1 : string1.compareToIgnoreCase(string2);
    }

    /** Returns the status string for the specified code. */
    public static String statusText(final Locale locale, final int code) {
        final String text;

        // for an English locale, status codes are described in words.
        if ((locale != null) && (compareNullableIgnoreCase(locale.getLanguage(), "en") == 0)) {
            switch (code) {
            case 0x0000:
                text = "feature is absent";
                break;

            case 0x0001:
                text = "feature is present but not in use";
                break;

            case 0x1001:
                text = "feature is starting up";
                break;

            case 0x3001:
                text = "feature is working normally";
                break;

            case 0x5001:
                text = "feature is shutting down";
                break;

            case 0xFFFF:
                text = "feature is not working";
                break;

            default:
                text = String.format(Locale.ROOT, "UNKNOWN_STATUS_CODE_0x%04x", code & 0x0000FFFF);
                break;
            }

            return text;
        }

        switch (code) {
        case 0x0000:
            text = "UNDEFINED";
            break;

        case 0x0001:
            text = "OK_INACTIVE";
            break;

        case 0x1001:
            text = "OK_ACTIVATING";
            break;

        case 0x3001:
            text = "OK_ACTIVE";
            break;

        case 0x5001:
            text = "OK_DEACTIVATING";
            break;

        case 0xFFFF:
            text = "CATASTROPHIC_FAILURE";
            break;

        default:
            text = String.format(Locale.ROOT, "UNKNOWN_STATUS_CODE_0x%04x", code & 0x0000FFFF);
            break;
        }

        return text;
    }

    /** Returns {@code true} if a {@link String} is {@code null} or empty. */
    private static boolean isNullOrEmpty(final String string) {
        return (string == null) || (string.length() == 0);
    }
}
