package games.my.mrgs.internal.payautotracker

import android.app.Activity
import android.content.Context

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.config.MRGSRemoteConfig
import games.my.mrgs.metrics.MetricsCenter
import games.my.mrgs.utils.MRGSThreadUtil

/**
 * In-app purchase automatic tracker - gets payment history with Google Billing Library and passes it to MetricsCenter.
 *
 * InAppPurchaseTracker.getInstance().trackPurchasesIfAvailable(activity) tracks purchases when the given activity
 * is the Google Billing activity. It does nothing if the Google Billing Library is absent.
 */
internal class InAppPurchaseTracker private constructor(){

    companion object {
        @Volatile
        private var instance: InAppPurchaseTracker? = null

        private val TAG = InAppPurchaseTracker::class.simpleName

        /**
         * Purchases are tracked only when this proxy activity from the billing library starts.
         */
        private const val GOOGLE_BILLING_ACTIVITY_NAME = "com.android.billingclient.api.ProxyBillingActivity"

        @JvmStatic
        fun getInstance(): InAppPurchaseTracker  {
            //  synchronized block (only first time)
            return instance ?: synchronized(this) {
                instance ?: InAppPurchaseTracker().also { instance = it }
            }
        }
    }

    private var billingClientWrapper: InAppGoogleBillingClientWrapper? = null

    fun initializeBillingWrapper(context: Context) {
        try {
            // When the billing classes are missing, this throws NoClassDefFoundError, the wrapper
            // stays null and tracking is turned off.
            billingClientWrapper = InAppGoogleBillingClientWrapper().apply {
                initialize(context)
            }
            MRGSLog.d("InAppPurchaseTracker was initialized.")
        } catch (err: NoClassDefFoundError) {
            MRGSLog.d("Not found Google billing library: ${err.message}")
        }
    }

    fun trackPurchasesIfAvailable(activity: Activity) {
        // Check if available Google Billing Library
        if (billingClientWrapper == null) return

        // Try get purchase history if the Google Billing activity is started
        if (GOOGLE_BILLING_ACTIVITY_NAME == activity.javaClass.name) {
          // Runs off the calling thread; the history is read while the billing purchase flow is
          // starting.
          MRGSThreadUtil.invokeInBackground {
              trackPurchases()
            }
        }
    }

    private fun trackPurchases() {
        // Check if payments autotracking enabled
        MRGSRemoteConfig.getInstance().getLatestConfig()?.let { savedConfig ->
            if (!savedConfig.isAutoTrackingDisabled()) {
                // Get latest history
                billingClientWrapper?.getPurchaseHistory {
                    // Each purchase here is new in the history, so one event is sent per new
                    // purchase.
                    it?.forEach {
                        sendPurchaseRequest(it)
                        MRGSLog.d("$TAG sendPurchaseRequest item: " + it.getProductIds())
                    }
                }
            }
        }
    }

    private fun sendPurchaseRequest(historyPurchase:InAppHistoryPurchase) {
        // save in storage and send to metricsCenter purchase
        MetricsCenter.getInstance().addHistoryPurchaseEvent(historyPurchase)
    }

}
