package games.my.mrgs.internal.utils;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSReflection;

/**
 * Reaches Firebase Analytics through reflection only: it is no dependency of this build.
 */
public final class FirebaseUtils {
    private static final String ANALYTICS_CLASS = "com.google.firebase.analytics.FirebaseAnalytics";

    private FirebaseUtils() {}

    public static boolean isLibExist() {
        return MRGSReflection.isClassExists(ANALYTICS_CLASS);
    }

    /**
     * The app instance id, or null where Firebase is missing or has none yet.
     */
    public static String getAppInstanceId() {
        try {
            Class<?> analytics = Class.forName(ANALYTICS_CLASS);
            Object instance = analytics.getMethod("getInstance", android.content.Context.class)
                    .invoke(null, MRGService.getAppContext());
            Object task = analytics.getMethod("getAppInstanceId").invoke(instance);
            Object done = task.getClass().getMethod("isComplete").invoke(task);
            return Boolean.TRUE.equals(done) ? (String) task.getClass().getMethod("getResult").invoke(task) : null;
        } catch (Throwable e) {
            return null;
        }
    }
}
