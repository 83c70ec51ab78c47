package games.my.mrgs;

import android.util.Log;

import games.my.mrgs.internal.logger.MRGSLogger;

/**
 * The SDK's log: each line goes to Android's log under the tag "MRGService" and through
 * MRGSLogger to whoever listens.
 */
public final class MRGSLog {
    private static final String TAG = "MRGService";

    private MRGSLog() {}

    /**
     * Logs the name of the calling method.
     */
    public static void function() {
        // The caller's frame comes just after this method's own, wherever the VM puts that.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int i = 0;
        while (i < trace.length - 1 && !(MRGSLog.class.getName().equals(trace[i].getClassName())
                && "function".equals(trace[i].getMethodName()))) {
            i++;
        }
        StackTraceElement caller = trace[Math.min(i + 1, trace.length - 1)];
        write(Log.VERBOSE, caller.getClassName() + "." + caller.getMethodName(), null);
    }

    public static void d(String message) {
        write(Log.DEBUG, message, null);
    }

    public static void vp(String message) {
        write(Log.VERBOSE, message, null);
    }

    public static void warning(String message) {
        write(Log.WARN, message, null);
    }

    public static void error(String message) {
        write(Log.ERROR, message, null);
    }

    public static void error(String message, Throwable throwable) {
        write(Log.ERROR, message, throwable);
    }

    public static void error(Throwable throwable) {
        write(Log.ERROR, String.valueOf(throwable), throwable);
    }

    public static void printStackTrace(String message) {
        write(Log.ERROR, message, new Throwable(message));
    }

    private static void write(int priority, String message, Throwable throwable) {
        String line = throwable == null ? message : message + "\n" + Log.getStackTraceString(throwable);
        Log.println(priority, TAG, String.valueOf(line));
        MRGSLogger.getInstance().log(line);
    }
}
