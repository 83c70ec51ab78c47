/*
 * Exposes MyTracker to the rest of the SDK through a swappable delegate that starts as
 * MyTrackerFake and can be replaced through setBase, for example with MyTrackerImpl. Public
 * tracker calls always forward to the current delegate. The extra methods for user ids, config and
 * billing updates reach only a MyTrackerImpl delegate and otherwise do nothing. A static entry
 * point hands campaign intents to MyTracker's receiver by reflection.
 */
package games.my.mrgs.my.tracker.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.my.tracker.MRGSMyTracker;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;
import java.util.Map;

public final class MyTrackerWrapper extends MRGSMyTracker {

    /**
     * The constructor installs the fake, so calls made before setBase already have a target.
     */
    private MRGSMyTracker base;

    /**
     * Named as a string and loaded through MRGSReflection, so this class holds no compile-time
     * reference to it.
     */
    private static final String CAMPAIGN_RECEIVER_CLASS = "com.my.tracker.campaign.CampaignReceiver";

    public MyTrackerWrapper() {
        base = new MyTrackerFake();
    }

    /**
     * Creates a receiver instance by class name on each call and invokes its onReceive(Context,
     * Intent) with the given arguments.
     */
    public static void onReceive(Context context, Intent intent) {
        final MRGSReflection cls = MRGSReflection.createInstance(CAMPAIGN_RECEIVER_CLASS);
        cls.invokeMethod("onReceive", new Class[]{Context.class, Intent.class}, context, intent);
    }

    /**
     * Later calls go to the new delegate; state held by the previous one, such as registered
     * listeners, is not carried over.
     */
    void setBase(MRGSMyTracker base) {
        this.base = base;
    }

    /**
     * Reports false whenever the delegate is not a MyTrackerImpl, as before setBase.
     */
    public boolean isForwardMetricsEnabled() {
        if (base instanceof MyTrackerImpl) {
            return ((MyTrackerImpl) base).isForwardMetricsEnabled();
        }
        return false;
    }

    public void setUserId(String userId) {
        if (base instanceof MyTrackerImpl) {
            ((MyTrackerImpl) base).setUserId(userId);
        }
    }

    public void onPurchaseUpdated(int responseCode, List<Object> list) {
        if (base instanceof MyTrackerImpl) {
            ((MyTrackerImpl) base).onPurchaseUpdated(responseCode, list);
        }
    }

    public void trackAuthorizeUser() {
        if (base instanceof MyTrackerImpl) {
            ((MyTrackerImpl) base).trackAuthorizeUser();
        }
    }

    void onConfigUpdate(MRGSConfig config) {
        if (base instanceof MyTrackerImpl) {
            ((MyTrackerImpl) base).onConfigUpdate(config);
        }
    }

    @Override
    public void setMyTrackerListener(MRGSMyTrackerListener listener) {
        base.setMyTrackerListener(listener);
    }

    @Override
    public void setAttributionListener(MRGSMyTrackerAttributionListener listener) {
        base.setAttributionListener(listener);
    }

    @Override
    public void getInstanceId(Context context, Consumer<String> callback) {
        base.getInstanceId(context, callback);
    }

    @Override
    public void setBufferingPeriod(int bufferingPeriod) {
        base.setBufferingPeriod(bufferingPeriod);
    }

    @Override
    public void setForcingPeriod(int forcingPeriod) {
        base.setForcingPeriod(forcingPeriod);
    }

    @Override
    public void flush() {
        base.flush();
    }

    @Override
    public void trackEvent(String eventName, Map<String, String> extraParams) {
        base.trackEvent(eventName, extraParams);
    }

    @Override
    public void trackLaunchManually(Activity activity) {
        base.trackLaunchManually(activity);
    }

    @Override
    public void setLaunchTimeout(int launchTimeout) {
        base.setLaunchTimeout(launchTimeout);
    }

    @Override
    public void trackRegistrationEvent() {
        base.trackRegistrationEvent();
    }

    @Override
    public void trackRegistrationEvent(Map<String, String> extraParams) {
        base.trackRegistrationEvent(extraParams);
    }

    @Override
    public void trackLoginEvent() {
        base.trackLoginEvent();
    }

    @Override
    public void trackLoginEvent(Map<String, String> extraParams) {
        base.trackLoginEvent(extraParams);
    }

    @Override
    public void trackPurchaseEvent(String skuDetails, String purchaseData, String dataSignature) {
        base.trackPurchaseEvent(skuDetails, purchaseData, dataSignature);
    }

    /**
     * Each start forwards to trackLaunchManually; with MyTrackerImpl, only the first call is
     * tracked.
     */
    void onStart(Activity activity) {
        trackLaunchManually(activity);
    }
}
