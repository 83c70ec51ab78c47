package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface MRGSShareResult {

    enum Status {
        /** An app was chosen in the chooser. */
        SHARED,
        /** The chooser was closed without a choice. */
        CANCELED
    }

    @NonNull
    Status getStatus();

    /**
     * The chosen app's component, where the chooser told it.
     */
    @Nullable
    String getTargetApp();
}
