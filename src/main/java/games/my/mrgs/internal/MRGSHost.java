package games.my.mrgs.internal;

import androidx.annotation.NonNull;

/**
 * The addresses of the SDK's server. A host given with its own scheme is used as given by both.
 */
public final class MRGSHost {
    static final String DEFAULT_HOST = "mrgs-api.invalid";
    private static final String API_PATH = "/api/";

    private final String host;

    MRGSHost(String host) {
        // Null and empty both fall back to DEFAULT_HOST, so host is never null.
        this.host = host == null || host.isEmpty() ? DEFAULT_HOST : host;
    }

    private boolean hasScheme() {
        // Any host containing "://" is used unchanged by both getters, so getAPI and getSSLAPI
        // then return the same address.
        return host.contains("://");
    }

    @NonNull
    public String getAPI() {
        return (hasScheme() ? host : "http://" + host) + API_PATH;
    }

    @NonNull
    public String getSSLAPI() {
        return (hasScheme() ? host : "https://" + host) + API_PATH;
    }
}
