package unnamed;

/** Result codes of applying an engine setting. */
public final class SettingResult {
    /**
     * Only SUCCESS (0) means the setting was applied; every other code is a failure.
     */
    public static final int SUCCESS = 0;
    public static final int KEY_NOT_FOUND = 1;
    public static final int TYPE_MISMATCH = 2;
    public static final int VALUE_OUT_OF_RANGE = 3;
    public static final int ERROR = 4;
}
