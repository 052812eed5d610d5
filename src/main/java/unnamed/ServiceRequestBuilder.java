/*
 * Base for builders that produce a request URL, take query parameters and parse a response body
 * into an UpdateInfo. Its static maps translate component ids to numeric keys and those keys to
 * display names.
 */
package unnamed;

import android.annotation.SuppressLint;

import java.util.HashMap;

@SuppressLint("HardcodedNonLog")
public abstract class ServiceRequestBuilder {

    public static HashMap<String, String> COMPONENT_KEYS = new HashMap<String, String>();
    public static HashMap<String, String> COMPONENT_NAMES = new HashMap<String, String>();

    public static HashMap<String, String> LEGACY_COMPONENT_KEYS = new HashMap<String, String>();

    static {
        COMPONENT_KEYS.put("iq_soc_system_image", "0");
        COMPONENT_KEYS.put("iq_ifp_touch", "1");
        COMPONENT_KEYS.put("iq_ifp_scalar", "2");

        LEGACY_COMPONENT_KEYS.put("dcb_fw", "0");
    }

    /**
     * COMPONENT_NAMES is filled here rather than in the static block, so it stays empty until a
     * builder is constructed, and each later construction rewrites the same three entries.
     */
    public ServiceRequestBuilder() {
        COMPONENT_NAMES.put("0", "System Image");
        COMPONENT_NAMES.put("1", "Touch");
        COMPONENT_NAMES.put("2", "Scalar");
    }

    public abstract UpdateInfo parse(String s);

    public abstract String getUrl();

    public abstract void addParam(String k, String v);
}
