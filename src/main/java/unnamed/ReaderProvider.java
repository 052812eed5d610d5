package unnamed;

/**
 * Supplies a PreferenceReader through its single method.
 */
public interface ReaderProvider {

    abstract PreferenceReader reader();
}
