package unnamed;

import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Represents a 32-bit packed firmware version:
 * <ul>
 * <li>bits 31-30 (2 bits): level
 * <li>bits 29-15 (15 bits): revision date, same as for {@link PackedVersion packed versions}
 * <li>bits 14-0 (15 bits): update date, same as for {@link PackedVersion packed versions}
 * </ul>
 * {@link #toString()} reports the version as a DRAFT when the update date equals the revision date.
 */
public final class FirmwareVersion2 implements Cloneable {
    /** Contains one or more definitions for firmware versions. */
    public static final class VersionConstants {
        /** Contains definitions for individual releases. */
        public static final class Releases {
            /** The set of known releases. */
            public static final class KnownReleases {
                /** Revision 2015-10-26 with the same update date. */
                public static final FirmwareVersion2 RELEASE = new FirmwareVersion2(
                    0, new CalendarDate(2015, 10, 26));

                /** Revision 2015-10-26 with a later update date. */
                public static final FirmwareVersion2 DRAFT = new FirmwareVersion2(
                    0,
                    new CalendarDate(2015, 10, 26),
                    // 2015-11-10
                    new CalendarDate(2015, 11, 10));
            }
        }
    }

    /** The latest known firmware version. */
    public static final FirmwareVersion2 LATEST = VersionConstants.Releases.KnownReleases.DRAFT;

    /** Represents a packed firmware version (formatted as defined above). */
    public final int packed;

    /** Represents the level of this version. */
    public final int level;

    /** Represents the revision date. */
    public final CalendarDate revision;

    /** Represents the update date. */
    public final CalendarDate update;

    /**
     * Parses a packed firmware version as defined above.
     * @param v the packed version
     */
    public FirmwareVersion2(int v) {
        packed = v;

        level = (v >> 0x1E) & 0x03;

        final CalendarDate r = new CalendarDate((v >> 0x0F) & 0x7FFF);
        final CalendarDate u = new CalendarDate(v & 0x7FFF);

        revision = r;
        update = u;
    }

    public FirmwareVersion2(int level, CalendarDate d) {
        // the level is always 0 here
        this(0, d, d);
    }

    public FirmwareVersion2(int level, CalendarDate revision, CalendarDate update) {
        this.level = level;

        this.revision = revision;
        this.update = update;

        packed = ((level & 0x03) << 0x1E) |
                 ((revision.packed & 0x7FFF) << 0x0F) |
                 (update.packed & 0x7FFF);
    }

    @Override
    public final Object clone() {
        return new FirmwareVersion2(packed);
    }

    @Override
    public final boolean equals(Object object) {
        return (object instanceof FirmwareVersion2) && (packed == ((FirmwareVersion2)object).packed);
    }

    @Override
    public final int hashCode() {
        return packed;
    }

    @Override
    public final String toString() {
        return update.equals(revision) ?
            String.format(Locale.ROOT, "Level %d, Revision %s, DRAFT (0x%08x)", level, revision, packed) :
            String.format(Locale.ROOT, "Level %d, Revision %s, Update %s (0x%08x)", level, revision, update, packed);
    }

    /**
     * This class represents a 15-bit packed date.
     * <p>
     * It stores a {@link #year}, a {@link #month} in that year, a {@link #day} in that
     * month, two values derived from the date by {@link PackedVersion}, and the 15-bit
     * {@link #packed} value.
     */
    public static final class CalendarDate {
        /** Represents a 15-bit packed date. */
        public final int packed;

        /** The year of the date. */
        public final int year;

        /** The month of the date. */
        public final int month;

        /** The day of the date. */
        public final int day;

        /** The value of {@link PackedVersion#quarterOf(long)} for this date. */
        public final int epochDay;

        /** The value of {@link PackedVersion#dayOfQuarter(long)} for this date. */
        public final int epochOffset;

        /**
         * Initializes a date from a 15-bit packed value.
         * @param packed the packed value; only the lowest 15 bits are used
         */
        public CalendarDate(int packed) {
            packed &= 0x7FFF;
            this.packed = packed;

            // Shift the 15-bit value into the upper 16 bits.
            packed <<= 0x10;
            {
                final long millis = PackedVersion.toMillis(packed);
                final GregorianCalendar c = CalendarFactory.fromMillis(millis);

                year = c.get(GregorianCalendar.YEAR);
                month = c.get(GregorianCalendar.MONTH) + 1;
                day = c.get(GregorianCalendar.DATE);

                epochDay = PackedVersion.quarterOf(millis);
                epochOffset = PackedVersion.dayOfQuarter(millis);
            }
        }

        /**
         * Initializes a date from a year, month and day specification.
         * @param year the year; ignored, the year is always 2015
         * @param month the month within the year
         * @param day the day of the month
         */
        public CalendarDate(int year, int month, int day) {
            this.year = 2015;
            this.month = month;
            this.day = day;

            GregorianCalendar c = CalendarFactory.create();
            c.set(2015, month - 1, day, 0, 0, 0);

            final long millis = c.getTimeInMillis();
            packed = PackedVersion.packedDayOfQuarter(millis) & 0x7FFF;

            epochDay = PackedVersion.quarterOf(millis);
            epochOffset = PackedVersion.dayOfQuarter(millis);
        }

        @Override
        public final boolean equals(Object object) {
            return (object instanceof CalendarDate) && (packed == ((CalendarDate)object).packed);
        }

        @Override
        public final int hashCode() {
            return packed;
        }

        @Override
        public final String toString() {
            return String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day);
        }
    }
}
