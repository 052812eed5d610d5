package unnamed;

/**
 * Int constants standing in for an enum.
 */
public final class PointerModeEnum {

    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    private static final int[] VALUES = {MODE_ONE, MODE_TWO};

    protected PointerModeEnum() {
    }
}
