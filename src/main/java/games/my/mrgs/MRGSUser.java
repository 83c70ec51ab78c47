package games.my.mrgs;

import androidx.annotation.NonNull;

public final class MRGSUser {
    private final String userId;

    public MRGSUser(@NonNull String userId) {
        this.userId = userId;
    }

    @NonNull
    public String getUserId() {
        return userId;
    }
}
