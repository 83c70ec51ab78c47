/*
 * Fixed value object pairing a share's status with the app it went to, if that is known.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSShareResult;

final class ShareResultImpl implements MRGSShareResult {
    private final Status status;
    private final String targetApp;

    ShareResultImpl(@NonNull Status status, @Nullable String targetApp) {
        this.status = status;
        this.targetApp = targetApp;
    }

    @NonNull
    @Override
    public Status getStatus() {
        return status;
    }

    @Nullable
    @Override
    public String getTargetApp() {
        return targetApp;
    }

    @NonNull
    @Override
    public String toString() {
        // The status prints through its own toString, and a missing targetApp prints as null.
        return "MRGSShareResult{status=" + status + ", targetApp=" + targetApp + "}";
    }
}
