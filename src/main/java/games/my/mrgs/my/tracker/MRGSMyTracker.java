package games.my.mrgs.my.tracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.my.tracker.MyTracker;

import games.my.mrgs.my.tracker.internal.MyTrackerWrapper;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Map;

/**
 * MRGSMyTracker class provides access for sending
 * transaction event to the Mytracker service.
 */
public abstract class MRGSMyTracker {

    /**
     * Cleared by forceCustomUserId and never set back to true in this class, so once a custom id
     * is forced it stays in effect for the rest of the process.
     */
    protected static boolean isMRGSUserIdEnabled = true;

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully constructed wrapper
     * to other threads.
     */
    private static volatile MRGSMyTracker instance = null;

    /**
     * This interface allows receive callbacks and notifications
     * about MyTracker service state changes
     */
    public interface MRGSMyTrackerListener {

        /**
         * Called when MyTracker initialization complete
         *
         * @param tracker MRGSMyTracker implementation
         */
        void onInitComplete(MRGSMyTracker tracker);
    }

    /**
     * This interface allows receive callbacks and notifications
     * about MyTracker Attribution state changes
     */
    public interface MRGSMyTrackerAttributionListener {

        /**
         * Called when MyTracker receive Attribution callback
         *
         * @param url - Deep Link url
         */
        void onDeepLink(String url);
    }

    /**
     * Returns MRGSMyTracker interface object, which allows managing MyTracker service
     *
     * @return MyTracker instance
     */
    @NonNull
    public static MRGSMyTracker getInstance() {
        // Reads the volatile field once into a local so the common path costs a single volatile
        // read.
        MRGSMyTracker localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSMyTracker.class) {
                // Re-read under the lock because another thread may have created the instance
                // between the first check and acquiring the monitor.
                localInstance = instance;
                if (localInstance == null) {
                    // Always a MyTrackerWrapper; callers elsewhere cast the result to that type
                    // and rely on it.
                    instance = localInstance = new MyTrackerWrapper();
                }
            }
        }
        // Never null: either the existing instance or the one just created.
        return localInstance;
    }

    /**
     * In case when you developer want to force MRGServer
     * and SDK to use custom user identifier for
     * linking users with all data send to MRGServer,
     * please add forceCustomUserId method call line
     * right after MyTracker initialization.
     */
    public static void forceCustomUserId(String userId) {
        // Any failure, including the cast or an uninitialised tracker, is caught and logged, so
        // this method never throws to the caller.
        try {
            // Cleared before the tracker call, so the flag is off even if setting the id then
            // fails.
            isMRGSUserIdEnabled = false;
            // Logs the raw user id at verbose level.
            Log.v("MRGSMyTracker", "forceCustomUserId: " + userId);
            // Must run after MyTracker is initialised, which is why the docs ask for the call
            // right after initialisation.
            MyTracker.getTrackerParams().setCustomUserId(userId);
            ((MyTrackerWrapper) getInstance()).trackAuthorizeUser();
        } catch (Throwable t) {
            // Errors are only logged; the caller gets no signal that the custom id was not
            // applied.
            Log.e("MRGSMyTracker", "#forceCustomUserId failed", t);
        }
    }

    /**
     * Set callback listener for notification about
     * MyTracker initialization completed.
     *
     * @param listener callback for waiting MyTracker initialization
     */
    public abstract void setMyTrackerListener(MRGSMyTrackerListener listener);

    /**
     * Set callback listener for MyTracker Attribution information
     *
     * @param listener callback for waiting for MyTracker attribution data
     */
    public abstract void setAttributionListener(MRGSMyTrackerAttributionListener listener);

    /**
     * The function gets the instanceId – a unique identifier
     * of the user’s device for the certain MyTracker ID.
     *
     * @param context  android context.
     * @param callback callback for instance identifier
     */
    public abstract void getInstanceId(@NonNull Context context, @NonNull Consumer<String> callback);

    /**
     * Allows setting the delay period of events sending.
     * For example, if you call this method with 60 seconds parameter,
     * new event won’t be sent for 60 seconds after one more call of
     * trackEvent() since its last sending.
     *
     * @param seconds delay period for new event sending
     */
    public abstract void setBufferingPeriod(int seconds);

    /**
     * Defines the time period for user tracking in case when
     * integration with your app was successful.
     * After the specified period, the tracker will consider
     * that user can’t be tracked.
     *
     * @param seconds time period in seconds
     */
    public abstract void setForcingPeriod(int seconds);

    /**
     * Allows to manually send events
     */
    public abstract void flush();

    /**
     * Allows leaving events with the specified name or transaction.
     *
     * @param type   event type name or transaction
     * @param params list of event parameters
     */
    public abstract void trackEvent(@NonNull String type, @NonNull Map<String, String> params);

    /**
     * Allows manual sending events
     *
     * @param activity used for sending launch event
     */
    public abstract void trackLaunchManually(@NonNull Activity activity);

    /**
     * Set time period between two launch events.
     *
     * @param seconds time interval between launch events
     */
    public abstract void setLaunchTimeout(int seconds);

    /**
     * Used for registering complete events.
     * You should use this method if you have a registration
     * button somewhere in your application.
     */
    public abstract void trackRegistrationEvent();

    /**
     * Used for tracking registration complete events
     *
     * @param params map of event parameters
     */
    public abstract void trackRegistrationEvent(@NonNull Map<String, String> params);

    /**
     * The method allows sending a login event when the user proceeds
     * to the game by pressing Login button.
     */
    public abstract void trackLoginEvent();

    /**
     * Used for tracking login complete events
     */
    public abstract void trackLoginEvent(@NonNull Map<String, String> params);

    /**
     * The method allows sending a purchase event when the user made a valid purchase.
     *
     * @param skuDetails    - SKU details of purchased item, as JSON.
     * @param purchaseData  - purchase data, as JSON.
     * @param dataSignature - signature of the purchase data.
     */
    public abstract void trackPurchaseEvent(@NonNull String skuDetails,
                                            @NonNull String purchaseData,
                                            @NonNull String dataSignature);
}
