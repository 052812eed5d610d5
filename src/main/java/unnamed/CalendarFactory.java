package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/** Calendars and date formats in UTC for log and debug output. */
public final class CalendarFactory {
	/** The shared formats. */
	public static final CalendarFactory shared = new CalendarFactory();

	/** Timestamp format: ISO date and time with milliseconds, UTC. */
	public final DateFormat timestampFormat = Formats.create("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	private CalendarFactory() { }

	/** A new Gregorian calendar in UTC. */
	public static GregorianCalendar create() {
		GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
		c.clear();
		return c;
	}

	/** A UTC calendar set to the given time. */
	public static GregorianCalendar fromMillis(long millis) {
		GregorianCalendar c = create();
		c.setTimeInMillis(millis);
		return c;
	}

	/** Formats a time in milliseconds as an ISO timestamp. */
	public static String formatTimestamp(long millis) {
		synchronized (shared.timestampFormat) {
			return shared.timestampFormat.format(new Date(millis));
		}
	}

	/** Formats the time of day only. */
	public static String formatTime(long millis) {
		DateFormat f = Formats.create("HH:mm:ss.SSS");
		return f.format(new Date(millis));
	}

	/** Format patterns. */
	public static final class Formats {
		/** ISO date (yyyy-MM-dd) in UTC. */
		public static final DateFormat isoFormatDate = create("yyyy-MM-dd");

		static DateFormat create(String pattern) {
			SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f;
		}
	}
}
