/*
 * Collects MyTracker integration status for the MRGS integration-check report. The module sets
 * params during init and later passes in the server response, while trackRegistrationEvent and
 * trackLoginEvent only flip flags recording that they were called. The report text and
 * recommendations are built from this state: null params mean the module counts as disabled, and
 * null Booleans mean no check response has been processed yet.
 */
package games.my.mrgs.my.tracker.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.integration.DiagnosticInfo;
import games.my.mrgs.my.tracker.MRGSMyTrackerParams;

public final class MyTrackerDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSMyTracker";
    /**
     * Keys read from the integration response; a nonzero value under either key marks a problem.
     */
    private static final String J_INVALID_APP_ID = "ivalid_mytracker_app_id";
    private static final String J_EMPTY_APP_ID = "empty_mytracker_app_id";
    /**
     * Used when a key is absent, so a response lacking a key counts as passing that check.
     */
    private static final int FALSE_DEFAULT = 0;

    private boolean isTrackLoginEventCalled = false;
    private boolean isTrackRegistrationEventCalled;
    private MRGSMyTrackerParams params;

    /**
     * Three-state flags: null until onIntegrationResult runs, which the report prints as
     * "unknown".
     */
    private Boolean isAppIdValid = null;
    private Boolean isMRGSConsoleHasAppId = null;

    private MyTrackerDiagnostic() {
    }

    public void setParams(MRGSMyTrackerParams params) {
        this.params = params;
    }

    public void trackRegistrationEvent() {
        isTrackRegistrationEventCalled = true;
    }

    public void trackLoginEvent() {
        isTrackLoginEventCalled = true;
    }

    @Override
    public String getIntegrationResult() {
        final StringBuilder builder = new StringBuilder();
        // Without params only a short disabled block is written, and the flags are not shown.
        if (this.params == null) {
            builder.append(TAG)
                    .append("{\n\tisEnabled: false\n}");
        } else {
            builder.append(TAG).append("{\n")
                    .append("\tisEnabled: true\n")
                    .append("\tisAppIdValid: ").append(isAppIdValid == null ? "unknown" : isAppIdValid).append("\n")
                    .append("\tIsAppIdAddedToMRGSConsole: ").append(isMRGSConsoleHasAppId != null ? isMRGSConsoleHasAppId : "unknown").append("\n")
                    .append("\tisForwardMetricsEnabled: ").append(params.isForwardMetricsEnabled()).append("\n")
                    .append("\tisTrackRegistrationEventCalled: ").append(isTrackRegistrationEventCalled).append("\n")
                    .append("\tisTrackLoginEventCalled: ").append(isTrackLoginEventCalled).append("\n")
                    .append("}");
        }
        return builder.toString();
    }

    @Override
    public String getRecommendations() {
        if (this.params == null) {
            return TAG + " module was added to the project, " +
                    "MRGSMyTrackerParams is null. Maybe, did you forget to add settings for "
                    + TAG +" module?" + "\n";
        }

        // Both flags are set together from one response, so a null here means no response has been
        // handled yet.
        if (isAppIdValid == null || isMRGSConsoleHasAppId == null) {
            return "MRGSMyTracker: Couldn't validate settings. " +
                    "Make sure you have a stable internet connection and try aging.\n";
        }

        // Each failed check appends its own line; when both pass an empty string is returned.
        String message = "";

        if (!isAppIdValid) {
            message += "MyTracker secret is incorrect. Please get valid appId from " +
                    "https://tracker.my.com. " +
                    "Learn more: https://mrgs.my.games/Doc/ru/track/mytracker/#mrgsmytracker" + "\n";
        }

        if (!isMRGSConsoleHasAppId) {
            message += "MyTracker appId wasn't added to " +
                    "MRGS console. Please get your appId from `tracker.my.com` " +
                    "and add it to `mrgs.my.games` in integrations section in app editing window." + "\n";
        }

        return message;
    }

    @Override
    public String getSettingsInfo() {
        if (params != null) {
            return params.toString();
        } else {
            return "MRGSMyTrackerParams:{ <empty> }";
        }
    }

    @Override
    public boolean hasSettings() {
        // Returns true even when params are null; getSettingsInfo then reports a placeholder
        // instead.
        return true;
    }

    void onIntegrationResult(MRGSMap integrationMap) {
        // Map values must be Integers because of the cast. Example: a response with 1 under the
        // first key and 0 under the second gives isAppIdValid false and isMRGSConsoleHasAppId
        // true, so recommendations contain only the app id message.
        isAppIdValid = ((Integer) integrationMap.get(J_INVALID_APP_ID, FALSE_DEFAULT)) == 0;
        isMRGSConsoleHasAppId = ((Integer) integrationMap.get(J_EMPTY_APP_ID, FALSE_DEFAULT)) == 0;
    }
}
