/*
 * Stand-in for MyTracker's SDK (an ad tracker, not served by the registry): the members that the
 * SDK's module calls. It keeps what it is given and records what is tracked, in getTracked(), so
 * a run can read it; it sends nothing. onAttribution stands in for an attribution that the
 * tracker's server would deliver.
 */
package com.my.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class MyTracker {

    public interface AttributionListener {
        void onReceiveAttribution(MyTrackerAttribution attribution);
    }

    private static final MyTrackerParams PARAMS = new MyTrackerParams();
    private static final MyTrackerConfig CONFIG = new MyTrackerConfig();
    private static final List<String> TRACKED = new ArrayList<>();
    private static final String INSTANCE_ID = UUID.randomUUID().toString();
    private static volatile AttributionListener attributionListener;
    private static volatile boolean debugMode;
    private static volatile String appId;

    private MyTracker() {}

    private static void record(String line) {
        synchronized (TRACKED) {
            TRACKED.add(line);
        }
    }

    /** What was tracked, one line an event, in order. */
    public static List<String> getTracked() {
        synchronized (TRACKED) {
            return new ArrayList<>(TRACKED);
        }
    }

    public static String getAppId() {
        return appId;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void onAttribution(String deeplink) {
        AttributionListener listener = attributionListener;
        if (listener != null) {
            listener.onReceiveAttribution(new MyTrackerAttribution(deeplink));
        }
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static MyTrackerParams getTrackerParams() {
        return PARAMS;
    }

    public static MyTrackerConfig getTrackerConfig() {
        return CONFIG;
    }

    public static void setAttributionListener(AttributionListener listener) {
        attributionListener = listener;
    }

    /**
     * Unlike the real SDK's initTracker, which starts tracking for the application, this only
     * stores the id and records an init line; the application is ignored.
     */
    public static void initTracker(String trackerAppId, Application application) {
        appId = trackerAppId;
        record("init " + trackerAppId);
    }

    public static String getInstanceId(Context context) {
        return INSTANCE_ID;
    }

    public static void flush() {
        record("flush");
    }

    public static void trackEvent(String name, Map<String, String> eventParams) {
        record("event " + name + (eventParams != null ? " " + eventParams : ""));
    }

    public static void trackLaunchManually(Activity activity) {
        record("launch");
    }

    public static void trackRegistrationEvent(String userId, String vkConnectId, Map<String, String> eventParams) {
        record("registration " + userId);
    }

    public static void trackLoginEvent(String userId, String vkConnectId, Map<String, String> eventParams) {
        record("login " + userId);
    }

    /**
     * skuDetails is ignored in this stub, while the real call reports the purchase from the SKU
     * details as well as the purchase data.
     */
    public static void trackPurchaseEvent(JSONObject skuDetails, JSONObject purchaseData, String dataSignature) {
        record("purchase " + purchaseData.optString("productId") + " " + dataSignature);
    }

    public static void onPurchasesUpdated(int responseCode, List<Object> purchases) {
        record("purchases updated " + responseCode);
    }
}
