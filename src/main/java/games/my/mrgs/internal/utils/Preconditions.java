package games.my.mrgs.internal.utils;

import android.text.TextUtils;

public final class Preconditions {

    private Preconditions() {}

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    public static String checkStringNotEmpty(String string, String message) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(message);
        }
        return string;
    }
}
