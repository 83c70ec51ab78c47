/*
 * A single shared holder of the host override that MRGServiceImpl.getHost reads on each request.
 * It also logs failed request URLs.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;

import java.io.IOException;

/**
 * Keeps the host that MRGService.setHost sets, and hears of failed requests.
 */
public final class HostProvider {
    private static final HostProvider INSTANCE = new HostProvider();

    /**
     * Volatile, so a host set on one thread is seen by getHost on another. Null means MRGSHost
     * falls back to its default.
     */
    private volatile String host;

    public static HostProvider getInstance() {
        return INSTANCE;
    }

    @Nullable
    public String getHost() {
        return host;
    }

    public void setHost(@Nullable String host) {
        this.host = host;
    }

    public void onHandle(String url, IOException exception) {
        MRGSLog.warning("Request to " + url + " failed, cause: " + exception);
    }
}
