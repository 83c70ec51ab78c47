package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.utils.optional.BiConsumer;

public abstract class MRGSApplication {
    private static volatile MRGSApplication instance;

    public static MRGSApplication getInstance() {
        MRGSApplication localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSApplication.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MRGSApplicationImpl();
                }
            }
        }
        return localInstance;
    }

    @NonNull
    public abstract String getAppId();

    @NonNull
    public abstract String getAppSecret();

    @NonNull
    public abstract String getApplicationVersion();

    @NonNull
    public abstract String getApplicationBuild();

    /**
     * Shows the system's share chooser; the callback gets the result, or an error where there is
     * nothing to share or files can't be shared.
     */
    public abstract void share(@NonNull MRGSShareOptions options, @NonNull BiConsumer<MRGSShareResult, MRGSError> callback);
}
