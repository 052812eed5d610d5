/*
 * Builds and reads diagnostic metadata messages that describe a diagnostic source. A REQUEST
 * carries the source and verbosity in its first payload byte, and a RESPONSE adds a three-byte
 * total length plus an oldest and a newest eight-byte timestamp. The nested DiagnosticVerbosity
 * and DiagnosticSource classes turn those codes into text and are also used by DiagnosticData.
 * Unlike in DiagnosticData, the getters here do no delivery check.
 */
package com.fendevio.protocol;

import java.util.Locale;

import unnamed.ByteUtils;
import unnamed.CalendarFactory;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.RetainedLevelAnnotation;
import unnamed.RetainedLevelMarker;

@RetainedLevelMarker(level = 1)
@RetainedLevelAnnotation(level = 20)
public class DiagnosticMetadata
extends Message2
{
    /**
     * Verbosity is a bit set of DEBUG 1, WARN 2 and SEVERE 4, and values lists those three flags.
     */
    public static final class DiagnosticVerbosity {
        public final static int[] values =
            new int[] { DIAGNOSTIC_VERBOSITY_DEBUG, DIAGNOSTIC_VERBOSITY_WARN, DIAGNOSTIC_VERBOSITY_SEVERE };
        /**
         * Lists the set flags from SEVERE down to DEBUG joined by "|" and ignores other bits: 5
         * gives "SEVERE|DEBUG", 7 gives "SEVERE|WARN|DEBUG", and 0 or 8 gives "QUIET".
         */
        public static String toFlagsString(int verbosity) {
            StringBuffer text = new StringBuffer();
            if ((verbosity & DIAGNOSTIC_VERBOSITY_SEVERE) != 0) text.append("SEVERE");
            if ((verbosity & DIAGNOSTIC_VERBOSITY_WARN) != 0) {
                if (text.length() > 0) text.append('|');
                text.append("WARN");
            }
            if ((verbosity & DIAGNOSTIC_VERBOSITY_DEBUG) != 0) {
                if (text.length() > 0) text.append('|');
                text.append("DEBUG");
            }
            if (text.length() == 0) text.append("QUIET");
            return text.toString();
        }
    }

    public static final class DiagnosticSource {
        public final static int[] values =
            new int[] { DIAGNOSTIC_SOURCE_GENERAL_SYSTEM_LOG, DIAGNOSTIC_SOURCE_GENERAL_CRASH_LOG };
        /**
         * Maps the two known source codes to names; an unknown code keeps its value in hex, so 3
         * gives "Unknown source (0x3)".
         */
        public static String toSourceName(int source) {
            String text;
            switch (source) {
            case DIAGNOSTIC_SOURCE_GENERAL_SYSTEM_LOG: text = "GENERAL_SYSTEM_LOG"; break;
            case DIAGNOSTIC_SOURCE_GENERAL_CRASH_LOG: text = "GENERAL_CRASH_LOG"; break;
            default: text = String.format(Locale.ROOT, "Unknown source (0x%x)", source);
            }
            return text;
        }
    }

    public final static int DIAGNOSTIC_VERBOSITY_DEBUG = 1;

    public final static int DIAGNOSTIC_VERBOSITY_WARN = 2;

    public final static int DIAGNOSTIC_VERBOSITY_SEVERE = 4;

    public final static int DIAGNOSTIC_SOURCE_GENERAL_SYSTEM_LOG = 1;

    public final static int DIAGNOSTIC_SOURCE_GENERAL_CRASH_LOG = 2;

    public DiagnosticMetadata(int delivery) {
        super(MessageType.DIAGNOSTIC_METADATA, delivery);
    }

    public DiagnosticMetadata(int type, int delivery) {
        super(type, delivery);
    }

    public DiagnosticMetadata(byte[] bytes, int offset, int limit) {
        super(bytes, offset, limit);
    }

    // Bit positions and widths of the source and verbosity within the first payload byte
    private final static int OFFSET_SOURCE = 7;

    private final static int LENGTH_SOURCE = 5;

    private final static int OFFSET_VERBOSITY = 2;

    private final static int LENGTH_VERBOSITY = 3;

    /**
     * The length occupies payload bytes 1-3, oldest bytes 4-11 and newest bytes 12-19.
     */
    private final static int OFFSET_LENGTH = 1;

    private final static int LENGTH_LENGTH = 3;

    /** Gets the oldest possible time to which this metadata refers.  This value is only
     * applicable to RESPONSEs. */
    private long getOldest() {
        return (long) ByteUtils.readLong(data, headerEnd() + OFFSET_OLDEST, LENGTH_OLDEST);
    }

    private final static int OFFSET_OLDEST = (OFFSET_LENGTH + LENGTH_LENGTH); /* = 4 */

    private final static int LENGTH_OLDEST = 8;

    private final static int OFFSET_NEWEST = (OFFSET_OLDEST + LENGTH_OLDEST); /* = 12 */

    private final static int LENGTH_NEWEST = 8;

    /** Gets the newest possible time to which this metadata refers.  This value is only
     * applicable to RESPONSEs. */
    private long getNewest() {
        return (long) ByteUtils.readLong(data, headerEnd() + OFFSET_NEWEST, LENGTH_NEWEST);
    }

    public final int getSource() {
        return (int) ByteUtils.getBits(data[headerEnd()] & 0xff, OFFSET_SOURCE, LENGTH_SOURCE);
    }

    @Override
    protected final JsonObject addPayloadFields(JsonObject json, Message2.Protocol protocol) {
        if (protocol == Message2.Protocol.WIRELESS) {
            if (getDelivery() == REQUEST) {
                json.put(
                    "source",
                    getSource(),
                    DiagnosticMetadata.DiagnosticSource.toSourceName(getSource())
                );
                json.put(
                    "verbosity",
                    getVerbosity(),
                    DiagnosticMetadata.DiagnosticVerbosity.toFlagsString(getVerbosity())
                );
            }
            else if (getDelivery() == RESPONSE) {
                json.put(
                    "source",
                    getSource(),
                    DiagnosticMetadata.DiagnosticSource.toSourceName(getSource())
                );
                json.put(
                    "verbosity",
                    getVerbosity(),
                    DiagnosticMetadata.DiagnosticVerbosity.toFlagsString(getVerbosity())
                );
                json.put("length", getLength());
                json.put("oldest", getOldest(), CalendarFactory.formatTimestamp(getOldest()));
                json.put("newest", getNewest(), CalendarFactory.formatTimestamp(getNewest()));
            }
        }
        else {
            return null;
        }
        return json;
    }

    public final int getVerbosity() {
        return (int) ByteUtils.getBits(data[headerEnd()] & 0xff, OFFSET_VERBOSITY, LENGTH_VERBOSITY);
    }

    /** Gets the total number of bytes available for a specified diagnostic target. This value is only
     * applicable to RESPONSEs. */
    public final int getLength() {
        return (int) ByteUtils.readInt(data, headerEnd() + OFFSET_LENGTH, LENGTH_LENGTH);
    }
}
