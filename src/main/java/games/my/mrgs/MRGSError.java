package games.my.mrgs;

import androidx.annotation.NonNull;

public final class MRGSError {
    private final int errorCode;
    private final String errorText;

    public MRGSError(int errorCode, @NonNull String errorText) {
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @NonNull
    public String getErrorText() {
        return errorText;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSError{code=" + errorCode + ", text='" + errorText + "'}";
    }
}
