/*
 * Keeps at most one listener: setListener replaces it, and log drops lines while none is set.
 */
package games.my.mrgs.internal.logger;

/**
 * What MRGSLog writes through: hands each line on to whoever listens.
 */
public final class MRGSLogger {

    public interface Listener {
        void onLog(String line);
    }

    private static final MRGSLogger INSTANCE = new MRGSLogger();

    private volatile Listener listener;

    public static MRGSLogger getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void log(String line) {
        // Read once into a local, so a setListener(null) between the check and the call can't null
        // the reference in use.
        Listener localListener = listener;
        if (localListener != null) {
            localListener.onLog(line);
        }
    }
}
