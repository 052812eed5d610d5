/*
 * Keeps sharing-session settings in an EncryptedSharedPreferences store and rebuilds a
 * SessionSettings snapshot from it on every getSettings call. The constructor reads all settings
 * once while recording which keys were read. Afterwards a preference listener checks each changed
 * key against that set and notifies the registered ChangeListeners. resolveLink chooses between a
 * stored static session id and a given id, and saves a new static link when one is missing. A
 * single instance is created by the holder class.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.norletor.kapp.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@SuppressLint("NonLogHardcoded")
public final class SessionManager {

    final EncryptedSharedPreferences prefs;
    private final ServiceAddressResolver linkBuilder;

    private boolean initialized = false;
    /**
     * Holds the keys read through readPref before the constructor finishes; only changes to these
     * keys reach the listeners.
     */
    Set<String> changedKeys = new HashSet();
    public List<ChangeListener> listeners = new ArrayList();
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The preference callback holds this lock while it copies the listener list.
     */
    public Object lock = new Object();

    private SessionManager(Context context, ServiceAddressResolver builder) {
        PreferenceChangeListener listener = new PreferenceChangeListener((byte) 0);
        prefs = EncryptedSharedPreferences.getInstance(context);
        linkBuilder = builder;
        // Runs while initialized is still false, so every key getSettings reads goes into
        // changedKeys. Board keys other than board.id are recorded only if a board is stored at
        // this point.
        getSettings();
        initialized = true;
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    SessionManager(Context context, ServiceAddressResolver builder, byte b) {
        this(context, builder);
    }

    Object readPref(Map<String, ?> prefs, String key, Object def) {
        if (!initialized) {
            changedKeys.add(key);
        }
        Object result;
        if (prefs.containsKey(key)) {
            Object value = prefs.get(key);
            // An empty string counts as unset; for example, a stored empty string for
            // pref_key_password reads back as null.
            result = !"".equals(value) ? value : def;
        } else {
            result = def;
        }
        return result;
    }

    public static class BoardInfo {
        public int firmware;
        public boolean analog;
        public String serial;
        public long timestamp;
        public long model;
        public int width;
        public int height;
        public String id;
    }

    public final String resolveLink(String url, String id) {
        SessionSettings settings = getSettings();
        String baseUrl = linkBuilder.resolveServiceUrl(settings.subdomain);
        String key;
        // If url is the service URL for the current subdomain, the stored static link wins; for
        // any other url the given id is used. When url matches but no static link is stored, a
        // link is built from the subdomain and id and committed, and the id is returned for this
        // call.
        if (Objects.equals(baseUrl, url) && settings.staticLink != null) {
            key = settings.staticLink;
        } else if (!Objects.equals(url, baseUrl)) {
            key = id;
        } else if (settings.staticLink == null) {
            String staticLink = linkBuilder.buildSessionUrl(settings.subdomain, id);
            prefs.edit().putString("pref_static_link", staticLink).commit();
            key = id;
        } else {
            key = settings.staticLink;
        }
        return key;
    }

    public final SessionSettings getSettings() {
        Map<String, Object> pref = new HashMap<>();
        pref.putAll(prefs.getAll());
        SessionManager.SessionSettings result = new SessionManager.SessionSettings();
        result.subdomain = (String) readPref(pref, "pref_developer_mode_subdomain", null);
        String staticLink = (String) readPref(pref, "pref_static_link", null);
        if (staticLink != null) {
            ServiceAddressResolver.SessionUrlParts parts = linkBuilder.parseSessionUrl(staticLink);
            // A stored link is used only if its base URL matches the service URL for the current
            // subdomain; otherwise staticLink stays null, as if no link were stored.
            if (Objects.equals(linkBuilder.resolveServiceUrl(result.subdomain), parts.baseUrl)) {
                result.staticLink = parts.sessionId;
            }
        }
        // The preference is stored inverted: with no value, dynamic links default to on, so
        // isStatic is false.
        result.isStatic = !(Boolean) readPref(pref, "pref_use_dynamic_link", true);
        result.curveFitting = (Boolean) readPref(pref, "pref_key_developer_mode_enable_curve_fitting", true);
        result.password = (String) readPref(pref, "pref_key_password", null);
        BoardInfo info;
        if (readPref(pref, "board.id", null) != null) {
            info = new MapBoardInfo(this, pref);
        } else {
            info = null;
        }
        result.board = info;
        return result;
    }

    public static final class SessionSettings {
        public BoardInfo board;
        public boolean curveFitting;
        public String subdomain;
        public String password;
        public String staticLink;
        public boolean isStatic;
    }

    public interface ChangeListener {
        public void onChanged();
    }

    final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        private PreferenceChangeListener(){}

        PreferenceChangeListener(byte b) {
            this();
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if (changedKeys.contains(key)) {
                List<ChangeListener> newListeners;
                // Listeners are called on a copy taken under the lock, so a listener can add or
                // remove listeners without breaking the loop.
                synchronized (lock) {
                    newListeners = new ArrayList(listeners);
                }
                for (ChangeListener listener: newListeners) {
                    listener.onChanged();
                }
            }
        }
    }

    /**
     * The instance is built when this holder class is first used, with a resolver given
     * AppContext.isDebuggable().
     */
    public static final class SessionManagerHolder {
        private static SessionManager instance;
        static {
            App context = App.getInstance();
            Object environments = ServiceAddressResolver.environments;
            unnamed.AppContext.Holder.getInstance();
            ServiceAddressResolver addressResolver =
                    new ServiceAddressResolver(unnamed.AppContext.isDebuggable());
            instance = new SessionManager(context, addressResolver, (byte)0);
        }
        public static SessionManager getInstance() { return instance; }
    }
}
