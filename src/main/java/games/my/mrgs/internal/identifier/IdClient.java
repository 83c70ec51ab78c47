package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A source of one kind of device id: advertising or vendor.
 */
public interface IdClient {

    /**
     * Ids that a service gives where the user has opted out or no id exists.
     */
    Set<String> INVALID_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "", "00000000-0000-0000-0000-000000000000", "0000000000000000")));

    boolean isAvailable(@NonNull Context context);

    @Nullable
    String getId();

    boolean hasId();

    @Nullable
    Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError;

    interface Info {
        @Nullable
        String getId();

        boolean isLimitAdTrackingEnabled();
    }
}
