package ca.syberia.util;

/**
 * Reads system properties.
 */
public final class PropertyHelper {

    private PropertyHelper() {
    }

    /**
     * @return the system property as an int clamped to [min, max], or the default when it is unset
     *         or not a number
     */
    public static int getIntegerProperty(String name, int defaultValue, int min, int max) {
        final String value = System.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Spaces around the number are allowed. Out-of-range values are clamped, so "5000"
            // with max 1000 gives 1000. The default itself is not clamped.
            return Math.max(min, Math.min(max, Integer.parseInt(value.trim())));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
