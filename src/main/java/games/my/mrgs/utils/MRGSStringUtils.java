/*
 * Null-or-empty checks and masking of secrets for display.
 */
package games.my.mrgs.utils;

public final class MRGSStringUtils {
    private static final int SHOWN_CHARS = 4;

    private MRGSStringUtils() {}

    public static boolean isEmpty(CharSequence text) {
        // Only null and zero length count as empty; a string of spaces does not.
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * Shows the start of a secret and masks the rest: "abcdef123" gives "abcd*****".
     */
    public static String cutCredentials(String credentials) {
        if (isEmpty(credentials)) {
            return credentials;
        }
        // At most four characters are shown and never more than half: "abc" gives "a**", a single
        // character gives "*", and null or empty is returned unchanged.
        int shown = Math.min(SHOWN_CHARS, credentials.length() / 2);
        StringBuilder builder = new StringBuilder(credentials.substring(0, shown));
        for (int i = shown; i < credentials.length(); i++) {
            builder.append('*');
        }
        return builder.toString();
    }
}
