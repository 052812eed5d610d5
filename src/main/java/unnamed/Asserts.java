package unnamed;

/**
 * Assertions (message first). A failed one is logged and handed to the registered
 * {@link ErrorListener}; without a listener it is thrown.
 */
public final class Asserts {
	private static final String TAG = "Asserts";
	private static volatile ErrorListener errorListener;

	/** Receives failed assertions. */
	public interface ErrorListener {
		void onAssertionFailed(AssertionError error);
	}

	private Asserts() { }

	public static void setErrorListener(ErrorListener listener) {
		errorListener = listener;
	}

	public static void fail(String message, Throwable cause) {
		Logger.error(TAG, "Assertion failed: %s", message, cause);
		report(message, cause);
	}

	public static void assertTrueNoLog(String message, boolean condition) {
		if (!condition)
			report(message, null);
	}

	private static void report(String message, Throwable cause) {
		AssertionError error = new AssertionError(message, cause);
		ErrorListener listener = errorListener;
		if (listener == null)
			throw error;
		listener.onAssertionFailed(error);
	}

	public static void check(String message, boolean condition) { if (!condition) fail(message, null); }
	public static void checkNot(String message, boolean condition) { check(message, !condition); }

	public static void assertNotNull(String message, Object value) { check(message, value != null); }
	public static void assertNull(String message, Object value) { check(message, value == null); }

	public static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static void equal(String message, Object expected, Object actual) {
		if (!areEqual(expected, actual))
			fail((message == null ? "" : message + ": ") + "expected " + expected + ", was " + actual, null);
	}
}
