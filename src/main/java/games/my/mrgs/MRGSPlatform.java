package games.my.mrgs;

import androidx.annotation.NonNull;

public enum MRGSPlatform {
    ANDROID("Android");

    @NonNull
    public final String platformName;

    MRGSPlatform(@NonNull String platformName) {
        this.platformName = platformName;
    }

    @NonNull
    public static MRGSPlatform from(String name) {
        for (MRGSPlatform platform : values()) {
            if (platform.platformName.equals(name)) {
                return platform;
            }
        }
        throw new IllegalArgumentException("Unknown MRGS platform: " + name);
    }
}
