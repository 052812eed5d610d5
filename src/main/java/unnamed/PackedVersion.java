package unnamed;

import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Packed 32-bit versions: major (bits 31-24), minor (bits 23-16) and build (bits 15-0);
 * a version made from a date holds a 15-bit packed date in bits 30-16: the quarter since
 * 2015-01-01 UTC (8 bits) and the day within that quarter (7 bits).
 */
public final class PackedVersion {
	private PackedVersion() { }

	/** Formats a packed version as "major.minor.build". */
	public static String formatVersion(int version) {
		return String.format(Locale.ROOT, "%d.%d.%d", version >>> 24, (version >>> 16) & 0xFF, version & 0xFFFF);
	}

	/** Parses "major.minor.build" (or "major.minor.build.subbuild") into a packed version; 0 if it is not one. */
	public static long parseVersion(String text) {
		String[] parts = text.trim().split("\\.");
		try {
			long major = Long.parseLong(parts[0]);
			long minor = parts.length > 1 ? Long.parseLong(parts[1]) : 0;
			long build = parts.length > 2 ? Long.parseLong(parts[2]) : 0;
			if (parts.length > 3)
				build = (build << 8) | Long.parseLong(parts[3]);
			return ((major & 0xFF) << 24) | ((minor & 0xFF) << 16) | (build & 0xFFFF);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A packed version made from the date of the given time. */
	public static int packDate(long millis) {
		return (packedDayOfQuarter(millis) & 0x7FFF) << 16;
	}

	/** The time (UTC midnight) of the date held in bits 30-16 of a packed version. */
	public static long toMillis(int packed) {
		int date = (packed >>> 16) & 0x7FFF;
		GregorianCalendar c = CalendarFactory.create();
		c.set(2015 + (date >> 7) / 4, ((date >> 7) % 4) * 3, 1);
		c.add(GregorianCalendar.DATE, date & 0x7F);
		return c.getTimeInMillis();
	}

	/** The number of quarters since 2015-01-01 UTC. */
	public static int quarterOf(long millis) {
		GregorianCalendar c = CalendarFactory.fromMillis(millis);
		return (c.get(GregorianCalendar.YEAR) - 2015) * 4 + c.get(GregorianCalendar.MONTH) / 3;
	}

	/** The day within the quarter, from 0. */
	public static int dayOfQuarter(long millis) {
		long start = toMillis(((quarterOf(millis) & 0xFF) << 7) << 16);
		return (int) ((millis - start) / 86400000L);
	}

	/** The 15-bit packed date: quarter (8 bits) and day within it (7 bits). */
	public static int packedDayOfQuarter(long millis) {
		return ((quarterOf(millis) & 0xFF) << 7) | (dayOfQuarter(millis) & 0x7F);
	}
}
