/*
 * Builds the app's outbound links and server addresses. The help, reseller, IP and legal links are
 * assembled with Uri.Builder and localized through Language, with English as the fallback. Server
 * and viewer URLs join a scheme to a host that depends on developer mode: a saved subdomain either
 * prefixes the host, if it is in the allowed list, or replaces the host when it resolves to an IP
 * and port. HttpClient instances come from a static factory.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.norletor.kapp.R;
import com.norletor.kapp.uisettings.SettingsActivity;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;

public class ViewerUrls {
  public interface HttpClientFactory {
    HttpClient createClient();
  }

  private static final String TAG = ViewerUrls.class.getSimpleName();

  private static final HttpClientFactory DEFAULT_FACTORY = new DefaultHttpClientFactory();

  private static HttpClientFactory factory = DEFAULT_FACTORY;

  public static Uri getHelpUri(String topic, String subsystem, Integer status) {
    Locale locale = Locale.getDefault();
    Uri.Builder uriBuilder = Uri.parse("http://onlinehelp.vendor.example/redirect/").buildUpon();
    // Examples: device language "de" gives lang=de, "zh" gives lang=zh-tw, and an unlisted code
    // such as "ja" falls back to lang=en.
    uriBuilder.appendQueryParameter("lang", Language.fromLanguageCode(locale.getLanguage()).queryLang);
    uriBuilder.appendQueryParameter("project", "kapp");
    uriBuilder.appendQueryParameter("version", "2_2");
    uriBuilder.appendQueryParameter("system", "android");
    if (topic != null) {
      uriBuilder.appendQueryParameter("topic", topic.toLowerCase(Locale.ROOT));
    }
    // Subsystem and status are currently never sent.
    if (false) {
      uriBuilder.appendQueryParameter("subsystem", subsystem.toLowerCase(Locale.ROOT));
    }
    if (false) {
      uriBuilder.appendQueryParameter("status",
              String.format(Locale.ROOT, "0x%04X", 0xffff & status));
    }
    Uri uri = uriBuilder.build();
    Logger.d(TAG, "Help URI: %s", uri);
    return uri;
  }

  public static String buildBaseUrl(Context context) {
    return getBaseScheme(context) + getHostAndSubdomain2(context, null, false);
  }

  /**
   * Starts from the given host, or from the host resource when null. With developer mode off, that
   * host is returned unchanged. With it on, a listed subdomain is joined with "." for viewer links
   * and "-" otherwise, so "qa" and "h.example" would give "qa.h.example" or "qa-h.example". An
   * unlisted subdomain is tried as an IP address.
   */
  private static String getHostAndSubdomain2(Context context, String host, boolean isViewer) {
    if (host == null) {
      host = context.getString(R.string.host);
    }
    SharedPreferences prefs = EncryptedSharedPreferences.getInstance(context);
    if (prefs.getBoolean(context.getString(R.string.pref_key_developer_mode_activated), false)) {
      String subdomain = getDeveloperSubdomain(context);
      if (Arrays.asList(context.getResources().getStringArray(R.array.developer_mode_subdomains)).contains(subdomain)) {
        if (isViewer) {
          host = subdomain + "." + host;
        } else {
          host = subdomain + "-" + host;
        }
        return host;
      } else {
        boolean isIpAddress = isIpAddress(getHostWithPort(subdomain));
        // Each pass through this branch commits, synchronously, whether the subdomain resolved to
        // an IP into the custom-IP preference.
        prefs.edit().putBoolean(context.getString(R.string.pref_key_developer_mode_use_custom_ip), isIpAddress).commit();
        // On an IP match the host is replaced outright with ip:port; otherwise the unchanged host
        // reaches the log and return below.
        if (isIpAddress) {
          host = getHostWithPort(subdomain);
          return host;
        }
      }
    }
    Logger.d(TAG, "getHostAndSubdomain(): %s", host);
    return host;
  }

  public static HttpClient createHttpClient() {
    return factory.createClient();
  }

  /**
   * Integer division keeps the hundreds digit, so only 200 to 299 pass: 204 / 100 is 2, while 302
   * / 100 is 3 and 199 / 100 is 1.
   */
  public static boolean isSuccessCode(int w) {
    return w / 100 == 2;
  }

  private static boolean isIpAddress(String host) {
    boolean result = false;
    if (!TextUtils.isEmpty(host)) {
      Pattern ipPatter = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}):?(\\d{1,5})?");
      Matcher matcher = ipPatter.matcher(host);
      result = matcher.matches();
    }
    return result;
  }

  public static Uri getResellerUri() {
    Uri.Builder uriBuilder = Uri.parse("http://www.product.example").buildUpon();
    uriBuilder.appendPath(Language.fromLanguageCode(Locale.getDefault().getLanguage()).pathCode);
    uriBuilder.appendPath("store");
    Uri uri = uriBuilder.build();
    Logger.d(TAG, "Reseller URI: %s", uri);
    return uri;
  }

  /**
   * Maps a device language code to a URL path code and a help-query language. The two-argument
   * constructor reuses the language code as queryLang; only TRADITIONAL_CHINESE sets its own.
   */
  @SuppressLint("HardcodedNonLog")
  enum Language {
    ENGLISH(new Locale("en").getLanguage(), "en"),
    FRENCH(new Locale("fr").getLanguage(), "fr-fr"),
    SPANISH(new Locale("es").getLanguage(), "es-es"),
    GERMAN(new Locale("de").getLanguage(), "de-de"),
    TRADITIONAL_CHINESE(new Locale("zh").getLanguage(), "zh-tw", "zh-tw");

    private final String localeLanguage;
    final String pathCode;
    final String queryLang;

    Language(String localeLanguage, String pathCode) {
      this.localeLanguage = localeLanguage;
      this.pathCode = pathCode;
      this.queryLang = localeLanguage;
    }

    Language(String localeLanguage, String pathCode, String queryLang) {
      this.localeLanguage = localeLanguage;
      this.pathCode = pathCode;
      this.queryLang = queryLang;
    }

    /**
     * Case-insensitive linear search over the constants; null or an unlisted code returns ENGLISH.
     */
    public static Language fromLanguageCode(String code) {
      Language lang = ENGLISH;
      if (code != null) {
        for (Language l : Language.values()) {
          if (code.equalsIgnoreCase(l.localeLanguage)) {
            lang = l;
            break;
          }
        }
      }
      return lang;
    }
  }

  /**
   * Returns "" when no static link is stored. Otherwise the text after the last "/" becomes the
   * session id, so a link ending "/abc123" gives "abc123", and it is appended to the scheme and
   * the short host. A link without "/" is used whole, because lastIndexOf returns -1.
   */
  public static String buildViewerUrl(Context context) {
    String url = "";
    String staticLink = SettingsActivity.getPreferenceString(context, R.string.pref_key_static_link, "");
    if (!TextUtils.isEmpty(staticLink)) {
      String sessionId = null;
      if (!TextUtils.isEmpty(staticLink)) {
        sessionId = staticLink.substring(staticLink.lastIndexOf("/") + 1);
      }
      url = getBaseScheme(context) + getHostAndSubdomain2(context, context.getString(R.string.host_short), true) +
              "/" + sessionId;
      Logger.d(TAG, "buildUrlForViewers(): %s", url);
    }
    return url;
  }

  /**
   * Input that is already in IP form is returned unchanged. Otherwise PairingAddress parses it
   * into ip:port, and any exception leaves "", which isIpAddress rejects.
   */
  private static String getHostWithPort(String host) {
    String hostPort = "";
    if (isIpAddress(host)) {
      return host;
    }
    try {
      PairingAddress pairingAddress = new PairingAddress(host);
      hostPort = pairingAddress.toIpString() + ":" + pairingAddress.port;
    } catch (Exception ignore) {
    }
    return hostPort;
  }

  public static Uri getIpUri() {
    Locale locale = Locale.getDefault();
    Uri.Builder uriBuilder = Uri.parse("http://product.example").buildUpon();
    uriBuilder.appendPath(Language.fromLanguageCode(locale.getLanguage()).pathCode);
    uriBuilder.appendPath("ip");
    uriBuilder.appendPath("android");
    uriBuilder.appendPath("2-4");
    Uri uri = uriBuilder.build();
    Logger.d(TAG, "IP URI: %s", uri);
    return uri;
  }

  public static boolean hasViewerUrl(Context context) {
    return !TextUtils.isEmpty(buildViewerUrl(context));
  }

  public static Uri getLegalUri() {
    Locale locale = Locale.getDefault();
    Uri.Builder uriBuilder = Uri.parse("http://product.example").buildUpon();
    uriBuilder.appendPath(Language.fromLanguageCode(locale.getLanguage()).pathCode);
    uriBuilder.appendPath("legal");
    uriBuilder.appendPath("android");
    uriBuilder.appendPath("eula");
    Uri uri = uriBuilder.build();
    Logger.d(TAG, "Legal URI: %s", uri);
    return uri;
  }

  private static String getDeveloperSubdomain(Context context) {
    return EncryptedSharedPreferences.getInstance(context).getString(context.getString(R.string.pref_key_developer_mode_subdomain), "");
  }

  /**
   * Chooses http only when the saved subdomain resolves to an IP. Unlike the host lookup, this
   * test does not check whether developer mode is on.
   */
  private static String getBaseScheme(Context context) {
    return isIpAddress(getHostWithPort(getDeveloperSubdomain(context))) ? "http://" : "https://";
  }

}
