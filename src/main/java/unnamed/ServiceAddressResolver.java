/*
 * Converts an environment name, a raw URL or a pairing address into service and session URLs, and
 * splits session URLs back into a base URL and a session id. resolveServiceUrl and buildSessionUrl
 * try the same order: a listed environment name, then a URL parse when raw URLs are allowed, then
 * a PairingAddress rendered as http IP and port, and finally a fixed default host. parseSessionUrl
 * strips a known domain suffix from the host and passes the remaining subdomain back through
 * resolveServiceUrl. The allowRawUrls flag, set in the constructor, is the only per-instance
 * state.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ServiceAddressResolver {
    private static final String tag = ServiceAddressResolver.class.getSimpleName();

    /**
     * Only exact matches with these names select the environment-specific hosts; the list from
     * Arrays.asList is fixed-size.
     */
    public static final List<String> environments = Arrays.asList(
            "dev", "dev-p1",
            "uat", "uat-p1",
            "preprod", "preprod-p1",
            "prod-p1");

    private final String ioDomain = "sessions.example";
    private final String boardDomain = "boards.example";

    private final String wsDomain = "ws." + boardDomain;

    private boolean allowRawUrls;

    public ServiceAddressResolver(boolean allowRawUrls) {
        this.allowRawUrls = allowRawUrls;
    }

    public static String subdomainFromHost(String url) {
        Logger.debug(tag, "parseServiceAddress: %s", url);

        String result;
        Uri uri = Uri.parse(url);
        if (uri.getHost().endsWith("-ws." + "boards.example")) {
            result = uri.getHost()
                    .substring(0, uri.getHost().length() - (("ws." + "boards.example").length() + 1));
        } else if (uri.getHost().equals("ws." + "boards.example")) {
            result = null;
        } else {
            result = url;
        }

        Logger.debug(tag, "parseServiceAddress result: " + result);
        return result;
    }

    public final String resolveServiceUrl(String address) {
        Logger.debug(tag, "parseSubdomain: %s, %s", address, allowRawUrls);

        String result = null;

        if (environments.contains(address)) {
            result = String.format(Locale.US, "https://%s-ws.boards.example", address);
        } else if (!TextUtils.isEmpty(address)) {
            // Malformed input falls through to the pairing-address attempt below.
            if (allowRawUrls) {
                try {
                    result = new URL(address).toString();
                } catch (MalformedURLException e) {
                    result = null;
                }
            }
            if (result == null) {
                PairingAddress pairingAddress = null;
                // Any exception from the constructor means the text is not a pairing address.
                try {
                    pairingAddress = new PairingAddress(address);
                } catch (Exception e1) {
                    pairingAddress = null;
                }
                if (pairingAddress != null) {
                    result = String.format("http://%s:%d", pairingAddress.toIpString(),
                            pairingAddress.port, null);
                }
            }
        }

        // Null, empty or unrecognised input lands here, so the method never returns null.
        if (result == null) {
            result = String.format(Locale.US, "https://%s", wsDomain);
        }

        Logger.debug(tag, "parseSubdomain result: " + result);
        return result;
    }

    public final String buildSessionUrl(String address, String sessionId) {
        Logger.debug(tag, "buildSessionUrl: %s, %s", address, sessionId);

        String result = null;

        if (environments.contains(address)) {
            result = String.format(Locale.US, "https://%s.sessions.example/%s", address, sessionId);
        } else if (!TextUtils.isEmpty(address)) {
            if (allowRawUrls) {
                try {
                    result = String.format(Locale.US, "%s/new/%s", new URL(address).toString(), sessionId);
                } catch (MalformedURLException e) {
                    result = null;
                }
            }
            if (result == null) {
                PairingAddress pairingAddress = null;
                try {
                    pairingAddress = new PairingAddress(address);
                } catch (Exception e1) {
                    pairingAddress = null;
                }
                if (pairingAddress != null) {
                    String url = String.format("http://%s:%d", pairingAddress.toIpString(),
                            pairingAddress.port, null);
                    result = String.format(Locale.US, "%s/new/%s", url, sessionId);
                }
            }
        }

        if (result == null) {
            result = String.format(Locale.US, "https://%s/%s", ioDomain, sessionId);
        }

        Logger.debug(tag, "buildSessionUrl result: " + result);
        return result;
    }

    /**
     * Inner, non-static class, so each instance belongs to a resolver.
     */
    public final class SessionUrlParts {

        public String baseUrl;

        public String sessionId;
    }

    public final SessionUrlParts parseSessionUrl(String sessionUrl) {
        Logger.debug(tag, "parseSessionUrl: %s", sessionUrl);

        Uri uri = Uri.parse(sessionUrl);
        // Null when the URL has no path segments.
        String sessionId = uri.getLastPathSegment();

        String baseUrl;
        if (uri.getHost().equals("sessions.example") || uri.getHost().equals("boards.example")) {
            baseUrl = "https://" + wsDomain;
        } else if (uri.getHost().endsWith(".sessions.example")) {
            // Subdomain of the session domain.
            String subdomain = uri.getHost().substring(0, uri.getHost().length() -
                    ioDomain.length() - 1);
            baseUrl = resolveServiceUrl(subdomain);
        } else if (uri.getHost().endsWith(".boards.example")) {
            // Subdomain of the board domain.
            String subdomain = uri.getHost().substring(0, uri.getHost().length() -
                    boardDomain.length() - 1);
            // Turns "uat-ws" into "uat" so the environment lookup can match; "ws" from the bare ws
            // host stays as is and resolves to the default.
            if (subdomain.endsWith("-ws")) {
                subdomain = subdomain.substring(0, subdomain.length() - "-ws".length());
            }
            baseUrl = resolveServiceUrl(subdomain);
        } else {
            baseUrl = new Uri.Builder().scheme(uri.getScheme())
                    .encodedAuthority(uri.getEncodedAuthority()).build().toString();
        }

        Logger.debug(tag, "parseSessionUrl result: %s, %s", baseUrl, sessionId);
        SessionUrlParts parts = new SessionUrlParts();
        parts.baseUrl = baseUrl;
        parts.sessionId = sessionId;
        return parts;
    }
}
