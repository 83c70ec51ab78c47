/*
 * Provides user operations through an abstract facade whose one process-wide instance is created
 * lazily as an MRGSUsersImpl on the first getInstance call. Callers reach identifier generation,
 * current-user lookup, logout, id, email and JSON data updates, and cheater marking through that
 * instance.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSUsersImpl;
import games.my.mrgs.utils.optional.Optional;

public abstract class MRGSUsers {
    private static volatile MRGSUsers instance;

    /**
     * Double-checked locking on the volatile field: the unlocked read serves later calls, and the
     * second read under the class lock keeps concurrent first callers from building two
     * implementations.
     */
    public static MRGSUsers getInstance() {
        MRGSUsers localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSUsers.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MRGSUsersImpl();
                }
            }
        }
        return localInstance;
    }

    @NonNull
    public abstract String generateUserIdentifier();

    @Nullable
    public abstract MRGSUser getCurrentUser();

    @Nullable
    public abstract String getCurrentUserId();

    @NonNull
    public abstract Optional<String> getCurrentUserIdOptional();

    public abstract void logoutCurrentUser();

    public abstract void setUserId(@Nullable String id);

    public abstract void sendUserJsonData(@NonNull String jsonData);

    public abstract void setEmail(@Nullable String email);

    public abstract void markUserAsCheater(int mrgServiceId, int reasonId);

    public abstract void markUserAsCheater(int mrgServiceId, int reasonId, @NonNull String dataJson);
}
