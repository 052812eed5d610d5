package unnamed;

/** Formats a time in milliseconds as a UTC timestamp, for log output. */
public final class TimestampFormat {
	private TimestampFormat() { }

	public static String format(long millis) {
		return CalendarFactory.formatTimestamp(millis);
	}
}
