package games.my.mrgs.my.tracker;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

/**
 * Class for setup MRGSMyTracker modules logic. If in application the modules will not be found,
 * it won't be initialized. The module will start to work only when the appId will be added to the
 * MRGServiceParams.
 */
public final class MRGSMyTrackerParams implements MRGSModuleParams {

    /**
     * Final and checked non-empty by init; copy() carries it over unchanged.
     */
    private final String appId;
    /**
     * Defaults: logging off, location tracking off, metric forwarding on.
     */
    private boolean isDebuggable = false;
    private boolean isTrackingLocationEnabled = false;
    private boolean isForwardMetricsEnabled = true;

    /**
     * Static method that initialize MRGSMyTracker params.
     * @param appId for MyTracker application.
     *
     * @return params instance.
     */
    public static MRGSMyTrackerParams init(@NonNull String appId) {
        // Rejects null or empty ids before an instance exists, so params built through init always
        // hold a usable appId.
        Preconditions.checkStringNotEmpty(appId, "MyTracker appId cannot be null or empty.");

        return new MRGSMyTrackerParams(appId);
    }

    /**
     * Package-private and unchecked; callers here must pass a valid appId themselves.
     */
    MRGSMyTrackerParams(@NonNull String appId) {
        this.appId = appId;
    }

    /**
     * Copies every field; a field added later must be copied here too or copy() will lose it.
     */
    MRGSMyTrackerParams(@NonNull MRGSMyTrackerParams params) {
        appId = params.appId;
        isDebuggable = params.isDebuggable;
        isTrackingLocationEnabled = params.isTrackingLocationEnabled;
        isForwardMetricsEnabled = params.isForwardMetricsEnabled;
    }

    /**
     * Gets MyTracker appId value.
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Returns debug status. If true module prints a log messages to the Logcat output.
     */
    public boolean isDebuggable() {
        return isDebuggable;
    }

    /**
     * Set debug flag to true if compiled for internal use.
     * Displays debug log messages.
     */
    public void setDebuggable(boolean debuggable) {
        isDebuggable = debuggable;
    }

    /**
     * Enable automatic location tracking at launch.
     * Disabled by default. Need for LBS events for MyTarget.
     */
    public void setTrackingLocationEnabled(boolean enabled) {
        isTrackingLocationEnabled = enabled;
    }

    /**
     * LBS event for MyTaget.
     * @return boolean flag when is corresponds
     */
    public boolean isTrackingLocationEnabled() {
        return isTrackingLocationEnabled;
    }

    /**
     * Enables redirection of mrgs metrics in mytracker.
     * @param isForwardMetricsEnabled - enable forwarding.
     */
    public void setForwardMetricsEnabled(boolean isForwardMetricsEnabled) {
        this.isForwardMetricsEnabled = isForwardMetricsEnabled;
    }

    /**
     * Return true if enabled redirection of mrgs metrics in mytracker.
     * @return boolean flag when is corresponds
     */
    public boolean isForwardMetricsEnabled() {
        return isForwardMetricsEnabled;
    }

    @Override
    public MRGSMyTrackerParams copy() {
        // Returns an independent object, so changing the copy's flags leaves the source unchanged.
        return new MRGSMyTrackerParams(this);
    }

    @Override
    public String toString() {
        // Includes the appId in plain text; the diagnostic settings output uses this string.
        return "MRGSMyTrackerParams{" +
                "appId='" + appId + '\'' +
                ", isDebuggable=" + isDebuggable +
                ", isTrackingLocationEnabled=" + isTrackingLocationEnabled +
                ", isForwardMetricsEnabled=" + isForwardMetricsEnabled +
                '}';
    }
}
