package games.my.mrgs.internal.logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What MRGSLog writes through: hands each line on to the listeners.
 */
public final class MRGSLogger {

    public interface Listener {
        void onLog(String line);
    }

    private static final MRGSLogger INSTANCE = new MRGSLogger();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static MRGSLogger getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void log(String line) {
        for (Listener listener : listeners) {
            listener.onLog(line);
        }
    }
}
