package unnamed;

import android.util.Log;

import java.util.Locale;

/** Static logging facade over android.util.Log: (tag, format, args...), a trailing Throwable is logged with its stack trace. */
public final class Logger {
	private Logger() { }

	public static void d(String tag, String format, Object... args) { log(Log.DEBUG, tag, format, args); }
	public static void debug(String tag, String format, Object... args) { log(Log.DEBUG, tag, format, args); }
	public static void e(String tag, String format, Object... args) { log(Log.ERROR, tag, format, args); }
	public static void v(String tag, String format, Object... args) { log(Log.VERBOSE, tag, format, args); }
	public static void verbose(String tag, String format, Object... args) { log(Log.VERBOSE, tag, format, args); }
	public static void i(String tag, String format, Object... args) { log(Log.INFO, tag, format, args); }
	public static void info(String tag, String format, Object... args) { log(Log.INFO, tag, format, args); }
	public static void w(String tag, String format, Object... args) { log(Log.WARN, tag, format, args); }
	public static void warn(String tag, String format, Object... args) { log(Log.WARN, tag, format, args); }
	public static void error(String tag, String format, Object... args) { log(Log.ERROR, tag, format, args); }
	public static void errorWithThrowable(String tag, String format, Object... args) { log(Log.ERROR, tag, format, args); }

	public static void error(String tag, Throwable t, String format, Object... args) {
		Log.println(Log.ERROR, tag, format(format, args) + '\n' + Log.getStackTraceString(t));
	}

	/** Hides a secret (password, token) in log output. */
	public static String redact(String secret) { return secret == null ? null : "****"; }
	public static Object intArg(int value) { return Integer.valueOf(value); }
	public static Object booleanArg(boolean value) { return Boolean.valueOf(value); }

	private static void log(int priority, String tag, String format, Object... args) {
		Throwable t = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
		String message = format(format, args);
		Log.println(priority, tag, t == null ? message : message + '\n' + Log.getStackTraceString(t));
	}

	private static String format(String format, Object... args) {
		if (format == null || args == null || args.length == 0) return String.valueOf(format);
		try {
			return String.format(Locale.ROOT, format, args);
		} catch (RuntimeException e) {
			return format;
		}
	}
}
