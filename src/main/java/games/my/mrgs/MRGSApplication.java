package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSApplicationImpl;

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
}
