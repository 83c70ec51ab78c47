package games.my.mrgs.internal.config;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's config from the server: the latest is kept across restarts, and each listener is
 * told of a new one.
 */
public final class MRGSRemoteConfig {
    private static final String LATEST_CONFIG = "MRGSRemoteConfig";
    private static final MRGSRemoteConfig INSTANCE = new MRGSRemoteConfig();

    public interface OnUpdateConfigListener {
        void onConfigUpdated(MRGSConfig config);
    }

    private final List<OnUpdateConfigListener> listeners = new CopyOnWriteArrayList<>();

    public static MRGSRemoteConfig getInstance() {
        return INSTANCE;
    }

    @Nullable
    public MRGSConfig getLatestConfig() {
        String json = MRGS.getUserDefaults(LATEST_CONFIG, "");
        return MRGSStringUtils.isNotEmpty(json) ? new MRGSConfig(json) : null;
    }

    public void addListener(OnUpdateConfigListener listener) {
        listeners.add(listener);
    }

    /**
     * Takes the server's answer to the config request: its "config" object becomes the latest.
     */
    public void onConfigReceived(MRGSMap answer) {
        Object config = answer != null ? answer.get("config") : null;
        // A missing or non-object config leaves the stored config and the listeners untouched.
        if (!(config instanceof MRGSMap)) {
            return;
        }
        String json = ((MRGSMap) config).asJsonString();
        // Stored before listeners are told, so getLatestConfig inside a listener already returns
        // the new config.
        MRGS.setUserDefaults(LATEST_CONFIG, json);
        MRGSConfig latest = new MRGSConfig(json);
        // Only listeners already added are told; one added later hears only of later configs.
        for (OnUpdateConfigListener listener : listeners) {
            listener.onConfigUpdated(latest);
        }
    }
}
