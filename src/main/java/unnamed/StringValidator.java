package unnamed;

import android.net.Uri;

import java.util.Locale;

/** Checks the text a user scanned or typed: a link, a board id. */
public final class StringValidator {

    /** The scanned text as a board link (a scheme, a host and LiveBoardActivity's "kappboard.com/board"), or null when it is none. */
    public static Uri parseUri(String text) {
        if (StringUtils.isBlank(text)) return null;
        Uri uri = Uri.parse(text.trim());
        String host = uri.getHost();
        // Relative or hostless text is never a board link.
        if (uri.getScheme() == null || StringUtils.isBlank(host)) return null;
        // Locale.ROOT keeps the comparison independent of the device language.
        host = host.toLowerCase(Locale.ROOT);
        // The leading dot keeps hosts such as notkappboard.com out.
        boolean boardHost = host.equals("kappboard.com") || host.endsWith(".kappboard.com");
        String path = uri.getPath();
        // Returns the parsed trimmed text as it stands, including the host's case.
        return boardHost && path != null && path.startsWith("/board") ? uri : null;
    }

    /** Whether the typed text is a board id: 10 characters of the identifier alphabet. */
    public static boolean isValid(String text) {
        IdentifierParser.Result result = IdentifierParser.parse(text);
        // Requires both a valid parse and exactly 10.
        return result.valid && result.digits == 10;
    }

    /** The text without surrounding blanks, or null when nothing is left. */
    public static String sanitize(String text) {
        return StringUtils.isBlank(text) ? null : text.trim();
    }
}
