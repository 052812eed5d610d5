/*
 * Decides whether a value counts as true: null is false, a Boolean uses its own value, and a
 * number is true when it is non-zero and not NaN. Any other value is judged by its text.
 */
package unnamed;

public final class Truthiness {

    public static boolean isTruthy(Object value) {
        boolean result;
        if (value != null) {
            if (value instanceof Boolean) {
                result = ((Boolean)value).booleanValue();
            } else if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                result = !Double.isNaN(d) && d != 0.0;
            } else {
                String s = value.toString();
                // Text is false when it is blank or, after trimming, is no, false or 0 in any
                // case.
                result = !StringUtils.isBlank(s) && !isFalseValue(s.trim());
            }
        } else {
            result = false;
        }
        return result;
    }

    public static boolean isFalseValue(String s) {
        return Comparators.ignoreCase.compare(s, "no") == 0 ||
               Comparators.ignoreCase.compare(s, "false") == 0 ||
               Comparators.ignoreCase.compare(s, "0") == 0;
    }
}
