package games.my.mrgs;

public final class MRGSCrashReports {

    private MRGSCrashReports() {}

    /**
     * An uncaught exception on the thread is logged and handed on to the handler it replaced.
     */
    public static void subscribe(Thread thread) {
        final Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler((t, e) -> {
            MRGSLog.error("Uncaught exception in " + t.getName(), e);
            if (previous != null) {
                previous.uncaughtException(t, e);
            }
        });
    }
}
