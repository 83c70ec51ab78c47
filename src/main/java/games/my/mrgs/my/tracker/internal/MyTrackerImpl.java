/*
 * Connects the MRGS SDK to the MyTracker library. init copies the MRGS app and user ids, the debug
 * and location settings, and a proxy host from the remote config into MyTracker's shared params
 * and config, starts the tracker, and then reports init to any listener. Later calls mostly pass
 * straight to MyTracker's static methods, while user-id changes, config updates and billing
 * updates arrive through package-private methods. Listener and deep-link state is kept, so
 * callbacks registered after init or after an attribution still receive them.
 */
package games.my.mrgs.my.tracker.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerConfig;
import com.my.tracker.MyTrackerParams;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.my.tracker.MRGSMyTracker;
import games.my.mrgs.my.tracker.MRGSMyTrackerParams;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Real MyTracker implementation
final class MyTrackerImpl extends MRGSMyTracker {

    private static final String TAG = "MRGSMyTracker";

    /**
     * Key read from the remote config's raw JSON in obtainProxyHost.
     */
    private static final String J_MY_TRACKER_PROXY_HOST = "mytrackerProxyHost";
    /**
     * A null result makes onConfigUpdate set MyTracker's proxy host back to null, or leave it
     * alone if it is already null.
     */
    private static final String DEFAULT_PROXY_HOST = null;

    /**
     * Set once initTracker returns; setMyTrackerListener uses it to notify a listener registered
     * later at once.
     */
    private boolean mInitComplete = false;
    /**
     * Guards trackLaunchManually so the launch reaches MyTracker at most once per instance.
     */
    private boolean mManualTracked = false;
    /**
     * Last proxy host handed to MyTracker; onConfigUpdate compares against it to skip repeated
     * updates.
     */
    private String currentProxyHost = null;

    private MRGSMyTracker.MRGSMyTrackerListener mTrackerListener;
    /**
     * Stays null until init runs, which is why isForwardMetricsEnabled checks it before reading.
     */
    private MRGSMyTrackerParams trackerParams;

    /**
     * Order matters here: the proxy host from the latest remote config and the user ids are
     * written before initTracker, so MyTracker starts with them, and the listener is told only
     * after initTracker returns.
     */
    void init(Context applicationContext, MRGSMyTrackerParams trackerParams) {
        this.trackerParams = trackerParams;
        onConfigUpdate(MRGSRemoteConfig.getInstance().getLatestConfig());

        MyTracker.setDebugMode(trackerParams.isDebuggable());

        // MyTracker params
        MyTrackerParams myTrackerParams = MyTracker.getTrackerParams();
        final Optional<String> currentUserIdOpt = MRGSUsers.getInstance().getCurrentUserIdOptional();

        // initial values for UserParams
        myTrackerParams.setMrgsAppId(MRGSApplication.getInstance().getAppId());
        // The MRGS user id is copied whenever one is present; it also becomes MyTracker's custom
        // user id only when isMRGSUserIdEnabled is set.
        if (currentUserIdOpt.isPresent()) {
            MRGSLog.d("MRGSMyTracker.init setMrgsUserId: " + currentUserIdOpt.get());
            myTrackerParams.setMrgsUserId(currentUserIdOpt.get());
            if (isMRGSUserIdEnabled) {
                MRGSLog.d("MRGSMyTracker.init setCustomUserId: " + currentUserIdOpt.get());
                myTrackerParams.setCustomUserId(currentUserIdOpt.get());
            }
        }

        // MyTracker config
        MyTrackerConfig myTrackerConfig = MyTracker.getTrackerConfig();
        myTrackerConfig.setDefaultVendorAppPackage();
        myTrackerConfig.setTrackingLocationEnabled(trackerParams.isTrackingLocationEnabled());

        // Set before initTracker, so the listener is in place when the tracker starts.
        MyTracker.setAttributionListener(attributionListener);

        // MyTracker init here
        MyTracker.initTracker(trackerParams.getAppId(), (Application) applicationContext.getApplicationContext());
        mInitComplete = true;
        if (mTrackerListener != null) {
            mTrackerListener.onInitComplete(this);
        }

        // pass OpenUDID to MyTracker as MRGS id
        MRGSDevice.getInstance().getOpenUDID(new Consumer<String>() {
            @Override
            public void accept(String openUdid) {
                MyTrackerParams trackerParams = MyTracker.getTrackerParams();
                trackerParams.setMrgsId(openUdid);
                if (!isMRGSUserIdEnabled && trackerParams.getCustomUserId() != null) {
                    trackAuthorizeUser();
                }
            }
        });
    }

    boolean isForwardMetricsEnabled() {
        return trackerParams != null && trackerParams.isForwardMetricsEnabled();
    }

    /**
     * Unlike init, this sends the authorize event right away when isMRGSUserIdEnabled is set,
     * because the custom user id changes; otherwise only the MRGS user id is updated.
     */
    void setUserId(String userId) {
        MyTrackerParams trackerParams = MyTracker.getTrackerParams();

        MRGSLog.d("MRGSMyTracker setMrgsUserId: " + userId);
        trackerParams.setMrgsUserId(userId);
        if (isMRGSUserIdEnabled) {
            MRGSLog.d("MRGSMyTracker setCustomUserId: " + userId);
            trackerParams.setCustomUserId(userId);
            trackAuthorizeUser();
        }
    }

    /**
     * Any Throwable from MyTracker is logged and dropped, so a billing update never propagates an
     * exception to the caller.
     */
    void onPurchaseUpdated(int responseCode, List<Object> list) {
        try {
            MyTracker.onPurchasesUpdated(responseCode, list);
        } catch (Throwable e) {
            MRGSLog.d("MRGSMyTracker#onPurchaseUpdated failed, cause: " + e);
        }
    }


    /**
     * Sends the custom authorizeUser event and flushes at once rather than leaving it in
     * MyTracker's buffer.
     */
    void trackAuthorizeUser() {
        trackEvent("authorizeUser", null);
        MyTracker.flush();
        MRGSLog.d("MRGSMyTracker trackAuthorizeUser was called");
    }

    /**
     * Calls onInitComplete immediately when init has already finished; a listener set before init
     * is called from init instead, so either order notifies it once.
     */
    @Override
    public void setMyTrackerListener(MRGSMyTrackerListener listener) {
        MRGSLog.function();

        mTrackerListener = listener;
        if (mInitComplete && mTrackerListener != null) {
            mTrackerListener.onInitComplete(this);
        }
    }

    /**
     * Empty until setAttributionListener receives a non-null listener.
     */
    private Optional<MRGSMyTrackerAttributionListener> attributionListenerOptional = Optional.empty();
    /**
     * Holds a deep link that arrived while no attribution listener was set.
     */
    private Optional<String> deepLink = Optional.empty();

    /**
     * A pending deep link is delivered to the new listener and then cleared, so it is handed over
     * only once; passing null clears the listener and keeps any pending link.
     */
    @Override
    public void setAttributionListener(MRGSMyTrackerAttributionListener listener) {
        MRGSLog.function();

        attributionListenerOptional = Optional.ofNullable(listener);
        if (listener != null && deepLink.isPresent()) {
            listener.onDeepLink(deepLink.get());
            deepLink = Optional.empty();
        }
    }

    /**
     * MyTracker.getInstanceId runs on a background thread and its result is passed to the callback
     * on the UI thread; with a null callback nothing is done.
     */
    @Override
    public void getInstanceId(final Context context, final Consumer<String> callback) {
        MRGSLog.function();

        if (callback != null) {
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    final String instanceId = MyTracker.getInstanceId(context);
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            callback.accept(instanceId);
                        }
                    };
                    MRGSThreadUtil.runOnUiThread(runnable);
                }
            });
        }
    }

    @Override
    public void setBufferingPeriod(int bufferingPeriod) {
        MRGSLog.function();

        MyTracker.getTrackerConfig().setBufferingPeriod(bufferingPeriod);
    }

    @Override
    public void setForcingPeriod(int forcingPeriod) {
        MRGSLog.function();

        MyTracker.getTrackerConfig().setForcingPeriod(forcingPeriod);
    }

    @Override
    public void flush() {
        MRGSLog.function();

        MyTracker.flush();
    }

    @Override
    public void trackEvent(String eventName, Map<String, String> extraParams) {
        MRGSLog.function();

        MyTracker.trackEvent(eventName, extraParams);
    }

    /**
     * Only the first call per instance reaches MyTracker, and that launch is flushed right away.
     */
    @Override
    public void trackLaunchManually(Activity activity) {
        MRGSLog.function();

        // check if launched already
        if (mManualTracked) {
            return;
        }

        // update state, prevent repeated tracking
        mManualTracked = true;
        MRGSLog.vp("MRGSMyTracker trackLaunchManually");
        MyTracker.trackLaunchManually(activity);
        MyTracker.flush();
    }

    @Override
    public void setLaunchTimeout(int launchTimeout) {
        MRGSLog.function();

        MyTracker.getTrackerConfig().setLaunchTimeout(launchTimeout);
    }

    @Override
    public void trackRegistrationEvent() {
        trackRegistrationEvent(null);
    }

    /**
     * Needs a custom user id already set in MyTracker's params; without one, the event is dropped
     * and an error is logged. On success, the registerUser custom event and the integration
     * diagnostic record follow.
     */
    @Override
    public void trackRegistrationEvent(Map<String, String> extraParams) {
        MRGSLog.function();

        final String customUserId = MyTracker.getTrackerParams().getCustomUserId();
        if (customUserId != null) {
            MyTracker.trackRegistrationEvent(customUserId, null, extraParams);
            MRGSLog.d(TAG + " trackRegistrationEvent called with customUserId: " + customUserId);
            trackEvent("registerUser", null);
            MRGSIntegrationCheck.getDiagnosticInfo(MyTrackerDiagnostic.class).trackRegistrationEvent();
        } else {
            MRGSLog.error(TAG + " trackRegistrationEvent but current user is empty");
        }
    }

    @Override
    public void trackLoginEvent() {
        trackLoginEvent(null);
    }

    /**
     * Has the same custom-user-id requirement as registration, but the login is flushed at once
     * and no extra custom event is sent.
     */
    @Override
    public void trackLoginEvent(Map<String, String> extraParams) {
        MRGSLog.function();

        final String customUserId = MyTracker.getTrackerParams().getCustomUserId();
        if (customUserId != null) {
            MyTracker.trackLoginEvent(customUserId, null, extraParams);
            MRGSLog.d(TAG + " trackLoginEvent called with customUserId: " + customUserId);
            MyTracker.flush();
            MRGSIntegrationCheck.getDiagnosticInfo(MyTrackerDiagnostic.class).trackLoginEvent();

        } else {
            MRGSLog.error(TAG + " trackLoginEvent called but current user is empty");
        }
    }

    /**
     * Both JSON strings are parsed here; a parse failure or any error from MyTracker is logged and
     * the purchase is not tracked.
     */
    @Override
    public void trackPurchaseEvent(String skuDetails, String purchaseData, String dataSignature) {
        MRGSLog.function();

        if (checkPurchaseParams(skuDetails, purchaseData, dataSignature)) {
            try {
                MyTracker.trackPurchaseEvent(new JSONObject(skuDetails), new JSONObject(purchaseData), dataSignature);
                MRGSLog.d(TAG + ":trackPurchaseEvent was called");
            } catch (Throwable t) {
                MRGSLog.error(TAG + ":trackPurchaseEvent Can not parse billing data", t);
            }
        }
    }

    /**
     * Checks the three inputs in order and logs only the first one that is null or empty.
     */
    private boolean checkPurchaseParams(String skuDetails, String purchaseData, String dataSignature) {
        if (MRGSStringUtils.isEmpty(skuDetails)) {
            MRGSLog.error("MRGSMyTracker#trackPurchaseEvent error, skuDetails is null or empty");
            return false;
        }

        if (MRGSStringUtils.isEmpty(purchaseData)) {
            MRGSLog.error("MRGSMyTracker#trackPurchaseEvent error, purchaseData is null or empty");
            return false;
        }

        if (MRGSStringUtils.isEmpty(dataSignature)) {
            MRGSLog.error("MRGSMyTracker#trackPurchaseEvent error, dataSignature is null or empty");
            return false;
        }

        return true;
    }

    /**
     * Skips the update when both hosts are null or when they are equal, ignoring case. For
     * example, if the current host is null and the config gives one, that host is stored and
     * applied; if a host is set and the config lacks the key, null is stored and applied.
     */
    void onConfigUpdate(MRGSConfig mrgsConfig) {
        final String proxyHost = obtainProxyHost(mrgsConfig);
        if (currentProxyHost == null && proxyHost == null
                || currentProxyHost != null && currentProxyHost.equalsIgnoreCase(proxyHost)) {
            MRGSLog.d("MRGSMyTracker skip setting proxy host.");
            return;
        }

        MRGSLog.d("MRGSMyTracker setProxyHost: " + proxyHost);
        final MyTrackerConfig myTrackerConfig = MyTracker.getTrackerConfig();
        currentProxyHost = proxyHost;
        myTrackerConfig.setProxyHost(proxyHost);
    }

    /**
     * Returns the mytrackerProxyHost value from the config's raw JSON. It falls back to the null
     * default when the config is null, the JSON cannot be parsed, or the key is missing or empty,
     * since optString yields an empty string for a missing key.
     */
    private String obtainProxyHost(MRGSConfig mrgsConfig) {
        if (mrgsConfig == null) {
            MRGSLog.d("MRGSMyTracker config is null, use default proxy host: " + DEFAULT_PROXY_HOST);
            return DEFAULT_PROXY_HOST;
        }

        try {
            final JSONObject optionJson = new JSONObject(mrgsConfig.getOriginalJson());
            final String proxyHost = optionJson.optString(J_MY_TRACKER_PROXY_HOST);

            if (MRGSStringUtils.isNotEmpty(proxyHost)) {
                MRGSLog.d("MRGSMyTracker use proxy host from config: " + proxyHost);
                return proxyHost;
            }
        } catch (JSONException e) {
            MRGSLog.error(e);
        }
        MRGSLog.d("MRGSMyTracker use default proxy host: " + DEFAULT_PROXY_HOST);
        return DEFAULT_PROXY_HOST;
    }


    /**
     * A deep link that no listener takes is kept, so a listener registered later through
     * setAttributionListener receives the last one.
     */
    private final MyTracker.AttributionListener attributionListener = (attribution) -> {
        MRGSLog.d("MRGSMyTracker onReceiveAttribution " + attribution.getDeeplink());
        if (attributionListenerOptional.isPresent()) {
            attributionListenerOptional.get().onDeepLink(attribution.getDeeplink());
        } else {
            deepLink = Optional.of(attribution.getDeeplink());
        }
    };
}
