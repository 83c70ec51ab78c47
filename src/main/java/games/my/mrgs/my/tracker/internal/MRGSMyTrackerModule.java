/*
 * Plugs MyTracker into the MRGS module lifecycle. init resolves the tracker params, builds and
 * initializes a MyTrackerImpl and installs it as the base of the shared MyTrackerWrapper
 * singleton. Every later callback (activity start, remote config updates, metric and purchase
 * events, user id changes, broadcasts, billing updates) is passed to that same wrapper through
 * MRGSMyTracker.getInstance(), so init has to run before these calls can reach a real tracker. The
 * stored params also feed the integration check: they add the app id to the outgoing request and
 * decide whether the diagnostic handles the response.
 */
package games.my.mrgs.my.tracker.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MobTrackingBridge;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.my.tracker.MRGSMyTracker;
import games.my.mrgs.my.tracker.MRGSMyTrackerParams;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

final class MRGSMyTrackerModule extends MRGSLifecycleModule implements MRGSRemoteConfig.OnUpdateConfigListener,
        MobTrackingBridge, OnIntegrationInterceptor {

    /**
     * Doubles as the module name returned by getName.
     */
    private static final String TAG = "MRGSMyTrackerModule";
    /**
     * Post parameter key that carries the app id in the integration check request.
     */
    private static final String KEY_MY_TRACKER_APP_ID = "mytracker_app_id";

    /**
     * Set in init and left null when no params are found; a null value turns off both
     * integration-check hooks at the end of the class.
     */
    private MRGSMyTrackerParams trackerParams;

    MRGSMyTrackerModule() {
    }

    @Override
    public boolean init(MRGService mrgService, MRGServiceParams mrgServiceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParamsMap,
                        Map<String, JSONObject> moduleJsonMap) {

        // An explicitly supplied params object wins; only when the typed map lacks one is the JSON
        // section parsed, and that parse can also give null.
        trackerParams = moduleParamsMap.containsKey(MRGSMyTrackerParams.class) ?
                (MRGSMyTrackerParams) moduleParamsMap.get(MRGSMyTrackerParams.class)
                :
                MyTrackerUtils.fromJson(moduleJsonMap.get(MyTrackerUtils.J_MY_TRACKER));

        // Runs before the null check, so a missing configuration still reaches the diagnostic and
        // is reported as disabled.
        MRGSIntegrationCheck.getDiagnosticInfo(MyTrackerDiagnostic.class).setParams(trackerParams);

        if (trackerParams == null) {
            // Returning false means no impl is created and the wrapper is never given a base.
            return false;
        }

        // The impl is initialized with the app context before setBase, so the wrapper is only
        // handed an already initialized tracker.
        final MyTrackerImpl impl = new MyTrackerImpl();
        impl.init(MRGService.getAppContext(), trackerParams);
        final MyTrackerWrapper wrapper = (MyTrackerWrapper) MRGSMyTracker.getInstance();

        wrapper.setBase(impl);

        return true;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public String getVersion() {
        return "6.19.1";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11412);
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onStart(Activity activity) {
        final MyTrackerWrapper wrapper = (MyTrackerWrapper) MRGSMyTracker.getInstance();
        wrapper.onStart(activity);
    }

    @Override
    public void onConfigUpdated(MRGSConfig config) {
        ((MyTrackerWrapper) MRGSMyTracker.getInstance()).onConfigUpdate(config);
    }

    @Override
    public void onNewMetricEvent(String type, int value, int cost, int who) {
        final MyTrackerWrapper mrgsTracker = (MyTrackerWrapper) MRGSMyTracker.getInstance();
        if (mrgsTracker.isForwardMetricsEnabled()) {
            // TreeMap keeps the keys sorted; cost is stored under "level" and who under
            // "objectId", so value 5, cost 2, who 7 gives {level=2, objectId=7, value=5}.
            final Map<String, String> params = new TreeMap<>();
            params.put("value", String.valueOf(value));
            params.put("level", String.valueOf(cost));
            params.put("objectId", String.valueOf(who));
            mrgsTracker.trackEvent(type, params);
        }
    }

    @Override
    public void onNewMetricEvent(int type, int value, int cost, int who) {
        final MyTrackerWrapper mrgsTracker = (MyTrackerWrapper) MRGSMyTracker.getInstance();
        if (mrgsTracker.isForwardMetricsEnabled()) {
            // The numeric type becomes the event name in decimal, so type 42 is sent as event
            // "42".
            final String eventName = String.valueOf(type);
            final Map<String, String> params = new TreeMap<>();
            params.put("value", String.valueOf(value));
            params.put("level", String.valueOf(cost));
            params.put("objectId", String.valueOf(who));
            mrgsTracker.trackEvent(eventName, params);
        }
    }

    @Override
    public void onNewMetricPurchase(String productId, String jsonReceipt, String signature) {
        // Unlike metric events, purchases are not gated by the forwarding flag and go straight to
        // the public instance.
        MRGSMyTracker.getInstance().trackPurchaseEvent(productId, jsonReceipt, signature);
    }

    @Override
    public void onNewUserId(String newUserId) {
        ((MyTrackerWrapper) MRGSMyTracker.getInstance()).setUserId(newUserId);
    }

    @Override
    public void onBroadcastReceiverResult(Context context, Intent intent) {
        MyTrackerWrapper.onReceive(context, intent);
    }

    @Override
    public void onPurchaseUpdated(int responseCode, List<Object> purchases) {
        ((MyTrackerWrapper) MRGSMyTracker.getInstance()).onPurchaseUpdated(responseCode, purchases);
    }

    @Override
    public void onInterceptRequest(CheckIntegrationRequest request) {
        // Copied to a local so the null check and the read of the app id see the same reference.
        final MRGSMyTrackerParams trackerParams = this.trackerParams;
        if (trackerParams != null) {
            request.addPostParam(KEY_MY_TRACKER_APP_ID, trackerParams.getAppId());
        }
    }

    @Override
    public void onIntegrationResult(CheckIntegrationResult checkIntegrationResult) {
        // Skipped when init found no params, so an unconfigured module leaves the diagnostic's
        // flags at null.
        if (trackerParams != null) {
            MRGSIntegrationCheck.getDiagnosticInfo(MyTrackerDiagnostic.class)
                    .onIntegrationResult(checkIntegrationResult.getOriginalResponse());
        }
    }

}
