/*
 * Argument checks that return their input, so they can wrap an assignment. Null throws
 * NullPointerException, and a null or empty string throws IllegalArgumentException, while
 * whitespace-only strings pass.
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.utils.MRGSStringUtils;

public final class Preconditions {

    private Preconditions() {}

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    public static String checkStringNotEmpty(String string, String message) {
        if (MRGSStringUtils.isEmpty(string)) {
            throw new IllegalArgumentException(message);
        }
        return string;
    }
}
