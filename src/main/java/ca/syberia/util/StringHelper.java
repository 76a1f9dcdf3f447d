package ca.syberia.util;

/**
 * String utilities.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /**
     * Pads the start of the string with the pad character up to the length; a string at least that
     * long is returned as it is.
     */
    public static String padStartToLength(String s, int length, char pad) {
        // The capacity fits the result, so appending never regrows.
        final StringBuilder padded = new StringBuilder(Math.max(length, s.length()));
        // Appends length - s.length() pads, e.g. ("7", 3, '0') gives "007".
        for (int i = s.length(); i < length; i++) {
            padded.append(pad);
        }
        return padded.append(s).toString();
    }
}
