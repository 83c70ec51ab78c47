package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;

/**
 * The app's config as the server sent it.
 */
public final class MRGSConfig {
    private final String originalJson;

    MRGSConfig(@NonNull String originalJson) {
        // The JSON string is kept exactly as given.
        this.originalJson = originalJson;
    }

    @NonNull
    public String getOriginalJson() {
        return originalJson;
    }
}
