package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

/** String helpers. */
public final class StringUtils {
	private StringUtils() { }

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** True for null, empty or whitespace only. */
	public static boolean isBlank(String s) {
		if (s != null)
			for (int i = 0; i < s.length(); i++)
				if (!isWhitespace(s.charAt(i)))
					return false;
		return true;
	}

	public static String defaultIfBlank(String s, String defaultValue) {
		return isBlank(s) ? defaultValue : s;
	}

	public static boolean isWhitespace(char c) {
		return Character.isWhitespace(c) || Character.isSpaceChar(c);
	}

	public static String toLowerCaseRoot(String s) {
		return s == null ? null : s.toLowerCase(Locale.ROOT);
	}

	/** Splits at any of the separators; pieces are trimmed, empty ones dropped. */
	public static String[] split(String s, char[] separators) {
		ArrayList<String> pieces = new ArrayList<String>();
		if (s != null) {
			int start = 0;
			for (int i = 0; i <= s.length(); i++) {
				if (i == s.length() || new String(separators).indexOf(s.charAt(i)) >= 0) {
					String piece = s.substring(start, i).trim();
					if (piece.length() > 0)
						pieces.add(piece);
					start = i + 1;
				}
			}
		}
		return pieces.toArray(new String[pieces.size()]);
	}

	/** Decodes a URL-encoded (percent-escaped) string as UTF-8. */
	public static String decodeUrl(String s) {
		try {
			return s == null ? null : URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
