/*
 * Maps a JSON "color" string to the id of the nearest entry in a fixed palette, and maps a palette
 * id back to its hex string. colorIdFromJson parses the color and scans PALETTE with a weighted
 * RGB distance, keeping the closest entry. colorHex does a linear lookup in the same array.
 */
package unnamed;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BoardColors {

    static final class ColorEntry {

        final int id;

        final String hex;

        final int rgb;

        public ColorEntry(int id, String hex) {
            this.id = id;
            this.hex = hex;
            this.rgb = Color.parseColor(this.hex);
        }
    }

    /**
     * Each channel difference is scaled by its weight before squaring, so the weights count
     * squared. Example: black against #FF0015 gives (255*0.299)^2 + 0 + (21*0.114)^2 ≈ 5813.3 +
     * 5.7, truncated to 5819.
     */
    private static int colorDistance(int c1, int c2) {
        return (int) (Math.pow((((c1 >> 16) & 0xff) - ((c2 >> 16) & 0xff)) * 0.299, 2)
                + Math.pow((((c1 >> 8) & 0xff) - ((c2 >> 8) & 0xff)) * 0.587, 2)
                + Math.pow(((c1 & 0xff) - (c2 & 0xff)) * 0.114, 2));
    }

    /**
     * Ids are not in array order. Because the scan uses a strict less-than, a tie goes to the
     * earlier entry.
     */
    private static ColorEntry[] PALETTE = {
            new ColorEntry(1, "#000000"),
            new ColorEntry(2, "#FF0015"),
            new ColorEntry(4, "#4896C1"),
            new ColorEntry(5, "#FFFF00"),
            new ColorEntry(3, "#28A049")
    };

    /**
     * Returns 1 when the key is absent, the value is null, or Color.parseColor rejects the string.
     * A JSONException is rethrown unchecked.
     */
    public static int colorIdFromJson(JSONObject jobj) {
        ColorEntry closest = null;
        int closestDistance = Integer.MAX_VALUE;
        try {
            String colorStr = "";
            if (jobj.has("color")) {
                colorStr = jobj.getString("color");
            } else {
                return 1;
            }
            if (colorStr == null) return 1;
            int color = Color.parseColor(colorStr);
            for (ColorEntry entry : PALETTE) {
                // The first entry seeds the running minimum, so closest is non-null once the loop
                // ends.
                if (closest == null) {
                    closest = entry;
                    closestDistance = colorDistance(color, entry.rgb);
                } else {
                    int distance = colorDistance(color, entry.rgb);
                    if (distance < closestDistance) {
                        closest = entry;
                        closestDistance = distance;
                    }
                }
            }
            return closest.id;
        } catch (IllegalArgumentException e) {
            return 1;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * An id with no palette entry falls back to "#000000".
     */
    public static String colorHex(int id) {
        for (ColorEntry entry : PALETTE) {
            if (entry.id == id) {
                return entry.hex;
            }
        }
        return "#000000";
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
