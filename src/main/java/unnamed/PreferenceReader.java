/*
 * Reads preferences by key with a fallback value; both methods return int.
 */
package unnamed;

public interface PreferenceReader {

    abstract int readFloat(String s, float s1);

    abstract int readInt(String s, int s1);
}
