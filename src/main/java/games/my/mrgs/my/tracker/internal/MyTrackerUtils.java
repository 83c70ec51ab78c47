/*
 * Builds MRGSMyTrackerParams from a MyTracker JSON object, or returns null for a null object.
 */
package games.my.mrgs.my.tracker.internal;

import games.my.mrgs.my.tracker.MRGSMyTrackerParams;

import org.json.JSONObject;

final class MyTrackerUtils {
    private static final String J_MY_TRACKER_APP_ID = "appId";
    private static final String J_MY_TRACKER_FORWARD_METRICS = "forwardMetrics";

    public static final String J_MY_TRACKER = "MyTracker";

    private static final String J_MY_TRACKER_TRACKING_LOCATION_ENABLED = "trackingLocationEnabled";
    private static final String J_DEBUG = "debug";


    /**
     * Missing keys fall back to defaults: appId to an empty string, debug and
     * trackingLocationEnabled to false, and forwardMetrics to true. For example, an object holding
     * only appId gives debuggable false, location false and forward metrics true.
     */
    public static MRGSMyTrackerParams fromJson(JSONObject json) throws IllegalArgumentException {
        if (json == null) {
            return null;
        }

        MRGSMyTrackerParams trackerParams = MRGSMyTrackerParams.init(json.optString(J_MY_TRACKER_APP_ID));
        trackerParams.setDebuggable(json.optBoolean(J_DEBUG, false));
        trackerParams.setTrackingLocationEnabled(json.optBoolean(J_MY_TRACKER_TRACKING_LOCATION_ENABLED, false));
        trackerParams.setForwardMetricsEnabled(json.optBoolean(J_MY_TRACKER_FORWARD_METRICS, true));
        return trackerParams;
    }
}
