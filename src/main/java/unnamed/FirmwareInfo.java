/*
 * Holds one firmware update offer: download URL, message, component id and version, dependencies,
 * transport flags and an optional user-facing recommendation. The nested classes turn JSON into
 * that recommendation. RecommendationMessage reads a localized title and body, the disconnect and
 * modal flags and a list of model strings. It also records the phone's own manufacturer and model.
 * LocalizedText stores five language entries and picks one by the language part of a locale,
 * falling back to English.
 */
package unnamed;

import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareInfo implements UpdateInfo {

    static final String TAG = FirmwareInfo.class.getSimpleName();

    public String url;
    public String message;
    public String componentId;
    public String componentVersion;
    public ArrayList<UpdateDependency> dependencies;
    public boolean wiDiPreferrable;
    public boolean useBinaryFormat;
    public RecommendationMessage recommendation;
    String boardModel;
    String description;

    public final class LocalizedText {
        private HashMap<String, String> translations = new HashMap<String, String>(5);

        /**
         * optString gives an empty string for a missing key, so all five keys are always present
         * in the map, possibly empty.
         */
        LocalizedText(final JSONObject jsonObject) {
            translations.put(Locale.ENGLISH.toString(), jsonObject.optString(Locale.ENGLISH.toString()));
            translations.put(Locale.CHINESE.toString(), jsonObject.optString(Locale.CHINESE.toString()));
            translations.put(Locale.FRENCH.toString(), jsonObject.optString(Locale.FRENCH.toString()));
            translations.put(Locale.GERMAN.toString(), jsonObject.optString(Locale.GERMAN.toString()));
            translations.put("es", jsonObject.optString("es"));
        }

        /**
         * Keeps only the part before the first underscore, so "fr_FR" becomes "fr" while a bare
         * "de" is used as is.
         */
        private String languageKey(final Locale locale) {
            final String localeString = locale.toString();
            return localeString.contains("_")
                    ? localeString.split("_")[0]
                    : localeString;
        }

        /**
         * A language with no stored entry, such as "ja", gets null from the map; that null, or an
         * empty entry, falls back to the English text, which itself may be empty.
         */
        public final String forLocale(final Locale locale) {
            return !StringUtils.isEmpty(translations.get(languageKey(locale)))
                    ? translations.get(languageKey(locale))
                    : translations.get(Locale.ENGLISH.toString());
        }
    }

    public final class RecommendationMessage {
        private final String MODEL_WILDCARD = "*";

        public LocalizedText title;
        public LocalizedText body;
        public boolean disconnect;
        protected boolean modal;
        public ArrayList<String> models;


        /**
         * With MANUFACTURER "M" and MODEL "N" this becomes "M N".
         */
        public final String deviceModel = new StringBuilder(Build.MANUFACTURER)
                .append(" ")
                .append(Build.MODEL)
                .toString();

        /**
         * Each getter throws JSONException when its key is missing or has the wrong type, so all
         * five keys are required.
         */
        RecommendationMessage(final JSONObject jsonObject) throws JSONException {
            title = new LocalizedText(jsonObject.getJSONObject("title"));
            body = new LocalizedText(jsonObject.getJSONObject("body"));
            disconnect = jsonObject.getBoolean("disconnect");
            modal = jsonObject.getBoolean("modal");

            JSONArray models = jsonObject.getJSONArray("models");
            ArrayList<String> modelArray = new ArrayList<String>(models.length());

            for (int i = 0; i < models.length(); i++) {
                // Each entry is trimmed, so " M N " is stored as "M N".
                modelArray.add(models.getString(i).trim());
            }

            this.models = new ArrayList<String>(modelArray);
        }

        public final boolean isModal() {
            return modal;
        }
    }
}
