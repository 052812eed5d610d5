/*
 * Provides a chainable logging facade whose only shown implementation, NoOpLogger, returns itself
 * from every level method and does nothing on flush. It also defines a Level type ordered by
 * numeric value. getInstance always returns the shared no-op instance, so a chain such as
 * infoLevel().error(...).flush() produces no output.
 */
package unnamed;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Logger2 {
	private final String tag;
	private static Logger2 NOOP = new Logger2.NoOpLogger();
	
	protected Logger2(String tag) { this.tag = tag; }
	public static synchronized Logger2 getInstance() { return NOOP; }
	public final Logger2 info(String tag, String msg, Object... args) { Level level = Level.INFO; return warnLevel(); }
	public final Logger2 error(String tag, Throwable t, String msg, Object... args) { Level level = Level.WARN; return errorLevel(); }
	public final Logger2 warn(String tag, String msg, Object... args) { Level level = Level.WARN; return warnLevel(); }
	public abstract void flush();
	public abstract Logger2 infoLevel();
	public abstract Logger2 warnLevel();
	public abstract Logger2 errorLevel();
	
	public static final class NoOpLogger extends Logger2 {
		public NoOpLogger() { super(""); }
		public final void flush() { }
		public final Logger2 infoLevel() { return this; }
		public final Logger2 warnLevel() { return this; }
		public final Logger2 errorLevel() { return this; }
	}

	/**
	 * Levels order by value, with INFO 4, WARN 5 and ERROR 6. compareTo subtracts the values, and
	 * a non-Level argument fails the cast with ClassCastException.
	 */
	public static final class Level implements Comparable {
		public static final Level INFO = new Level("INFO", 4), WARN = new Level("WARN", 5), ERROR = new Level("ERROR", 6);
		private final String name;
		private final int value;

		private Level(String name, int value) {
			this.name = name;
			this.value = value;
		}

		private int compareLevel(Level level) {
			return this == null ? (level == null ? 0 : 1) : (level == null ? -1 : (value - level.value));
		}

		private static Level[] values() { return new Level[]{ INFO, WARN, ERROR }; }
		public final int compareTo(Object obj) { return compareLevel((Level)obj); }

		/**
		 * Equality depends on value alone. A Level, a Number or any other object's string form is
		 * turned into a Level first, so WARN.equals(5) is true and equals(null) is false because
		 * compareLevel(null) returns -1.
		 */
		public final boolean equals(Object obj) {
			Level level;
			if (obj == null) level = null;
			else if (obj instanceof Level) level = (Level)obj;
			else if (obj instanceof Number) {
				int n = ((Number)obj).intValue();
				level = null;
				for (Level intLevel : values()) {
					if (n == intLevel.value) {
						level = intLevel;
						break;
					}
				}
				if (level == null) {
					// An unmatched number gets a synthetic name, for example 7 becomes
					// VERBOSITY_0x00000007; only its value affects the comparison.
					level = new Level(String.format(Locale.ROOT, "VERBOSITY_0x%08X", n), n);
				}
			} else {
				String name = obj.toString();
				level = null;
				for (Level nameLevel : values()) {
					if (Comparators.ignoreCase.compare(name, nameLevel.name) == 0) {
						level = nameLevel;
						break;
					}
				}
				if (level == null) {
					// Flag 2 is CASE_INSENSITIVE, so "verbosity_0x1f" parses to 31. Hex above
					// 7FFFFFFF makes parseInt throw NumberFormatException, and any other string
					// gets value 0.
					Matcher matcher = Pattern.compile("VERBOSITY_0x([0-9A-Fa-f]+)", 2).matcher(name);
					level = matcher.matches() ? new Level(name.toUpperCase(Locale.ROOT), Integer.parseInt(matcher.group(1), 16)) : new Level(name, 0);
				}
			}
			return compareLevel(level) == 0;
		}

		public final int hashCode() { return value; }
		public final String toString() { return name; }
	}
}
