/*
 * Keeps a Google Play Billing client connected and reports purchases from the "inapp" and "subs"
 * history that have not been seen before. Requests made while the client is disconnected wait in a
 * queue, start a connection, and run once setup finishes. A set of known purchases is restored
 * from an encoded file at startup. Each history query checks new records against that set and
 * saves the set back to the file. A connection counter limits automatic reconnects after a
 * disconnect, and each new history request resets that limit.
 */
package games.my.mrgs.internal.payautotracker

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.QueryPurchaseHistoryParams

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.utils.MRGSFileManager
import games.my.mrgs.utils.MRGSThreadUtil

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONException

/**
 * Acts as its own BillingClientStateListener, so connection results arrive in
 * onBillingSetupFinished and onBillingServiceDisconnected.
 */
internal class InAppGoogleBillingClientWrapper : BillingClientStateListener {

    private var billingClient: BillingClient? = null
    private val isClientConnected: AtomicBoolean = AtomicBoolean(false)
    /**
     * Holds deferred history queries until a connection succeeds; it is drained only in
     * proceedRequestQueue.
     */
    private val googleRequestQueue: ConcurrentLinkedQueue<() -> Unit> = ConcurrentLinkedQueue()
    private var isGoogleBillingAvailable: Boolean = false
    private var connectingInProgress: Boolean  = false
    /**
     * Counts connection attempts up to MAX_CONNECT_ATTEMPTS + 1. For example, the first connect
     * raises it from 0 to 1, a disconnect retries because 1 <= 1 and raises it to 2, and a second
     * disconnect does not retry.
     */
    private var attemptsCounter: Int = 0

    companion object {
        private  const val CONNECTION_ATTEMPT_DELAY = 3000L
        private  const val MAX_CONNECT_ATTEMPTS = 1
        private  const val FILE_NAME = "savedHistoryPurchases.dat"
    }

    /**
     * Holds known purchases, loaded from and saved to FILE_NAME. Membership decides whether a
     * history record counts as new.
     */
    private val historyPurchasesSet = mutableSetOf<InAppHistoryPurchase>()

    /**
     * If the Billing Library classes are missing, the method returns early: no connection is
     * started and no history is restored.
     */
    fun initialize(context: Context) {
        try {
            billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener { _: BillingResult, _: List<Purchase?>? -> }
                .build()
            isGoogleBillingAvailable = true
        } catch (e: ClassNotFoundException) {
            // Google Billing Library is not available
            isGoogleBillingAvailable = false
        }

        if (!isGoogleBillingAvailable) return

        connectToService()
        restoreHistoryPurchaseSet()
    }

    fun getPurchaseHistory(historyPurchaseResult: (historyPurchases: Set<InAppHistoryPurchase>) -> Unit) {
        // Gives a fresh reconnect budget once earlier attempts have ended without a connection, so
        // the disconnect handler can retry again.
        if (!isClientConnected.get() && !connectingInProgress && attemptsCounter >= 1) {
            attemptsCounter = 0
        }

        // Collects only purchases that are new in this call. The callback gets an empty set when
        // nothing new is found or both queries fail.
        val purchasesHistoryResultSet = mutableSetOf<InAppHistoryPurchase>()
        // The "subs" query starts only inside the "inapp" callback, so the two results are added
        // one after another. Saving and the caller's callback run once, after both.
        executeGoogleQueryAction {
            // Get "inapp" purchases history, parse and add to resultSet
            getPurchaseHistoryInternal(BillingClient.ProductType.INAPP) { billingCommonResult, purchaseHistoryList: List<PurchaseHistoryRecord>? ->
                if (billingCommonResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    handlePurchaseHistoryResult(BillingClient.ProductType.INAPP, purchaseHistoryList, purchasesHistoryResultSet)
                }
                // Get "subs" purchases history, parse and add to resultSet
                getPurchaseHistoryInternal(BillingClient.ProductType.SUBS) { subsCommonResult, subsPurchaseHistoryList: List<PurchaseHistoryRecord>? ->
                    if (subsCommonResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        handlePurchaseHistoryResult(BillingClient.ProductType.SUBS, subsPurchaseHistoryList, purchasesHistoryResultSet)
                    }
                    saveHistoryPurchaseSet()
                    historyPurchaseResult.invoke(purchasesHistoryResultSet)
                }
            }
        }
    }

    private fun connectToService() {
        // if connected or is in connection process - do not start new connection
        if (isClientConnected.get() || connectingInProgress) return

        connectingInProgress = true
        MRGSLog.d("InAppPurchaseTracker Google Billing startConnection")
        if (attemptsCounter <= MAX_CONNECT_ATTEMPTS) attemptsCounter++
        MRGSThreadUtil.invokeInBackground {
            try {
                // The outcome arrives later through the listener callbacks. Only an exception
                // thrown here clears the in-progress flag on this path.
                billingClient?.startConnection(this@InAppGoogleBillingClientWrapper)
            } catch (e: Exception) {
                MRGSLog.d("InAppPurchaseTracker Google Billing connection failed: $e")
                connectingInProgress = false
                isClientConnected.set(false)
            }
        }
    }

    /**
     * For each record, add returns false if an equal purchase is already known, and that record is
     * skipped.
     */
    private fun handlePurchaseHistoryResult(type: String, historyProducts: List<PurchaseHistoryRecord>?, resultSet: MutableSet<InAppHistoryPurchase>) {
        historyProducts?.forEach { historyProduct ->

            val purchaseHistory = InAppHistoryPurchase(historyProduct, type)
            // Only purchases that were not known before go to resultSet
            if (historyPurchasesSet.add(purchaseHistory)) {
                resultSet.add(purchaseHistory)

                // Find older purchases with the same products
                val equivalentOldOrders = historyPurchasesSet.filter {
                    it != purchaseHistory
                        && it.getProductIds().size == purchaseHistory.getProductIds().size
                        && it.getProductIds().containsAll(purchaseHistory.getProductIds())
                }

                // Remove them from the stored history
                if (equivalentOldOrders.isNotEmpty()) {
                    historyPurchasesSet.removeAll(equivalentOldOrders.toSet())
                }
            }
        }
    }

    private fun getPurchaseHistoryInternal(type: String, listener: PurchaseHistoryResponseListener) {
        val historyParams = QueryPurchaseHistoryParams.newBuilder().setProductType(type).build()
        billingClient?.queryPurchaseHistoryAsync(historyParams, listener)
    }

    private fun saveHistoryPurchaseSet() {
        // The same path is built in restoreHistoryPurchaseSet; the two must match.
        val filePath: String = MRGSFileManager.getWritableAppPath() + FILE_NAME

        val historyPurchaseJsonArray = JSONArray()
        historyPurchasesSet.forEach {
            try {
                historyPurchaseJsonArray.put(it.toJson())
            } catch (e: JSONException) {
                MRGSLog.d("InAppPurchaseTracker can't save purchase $it:\n $e")
            }
        }

        val historyPurchaseJsonArrayString = historyPurchaseJsonArray.toString()
        // Data is written as JSON, then Base64, then MRGS.encode with the key.
        // restoreHistoryPurchaseSet undoes these steps in reverse order, so both methods must
        // change together.
        val encodedData = Base64.encode(historyPurchaseJsonArrayString.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        val secretKey: String = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER)
        MRGSFileManager.writeFile(MRGS.encode(encodedData, secretKey.toByteArray(Charsets.UTF_8)), filePath)
    }

    private fun restoreHistoryPurchaseSet() {
        val filePath: String = MRGSFileManager.getWritableAppPath() + FILE_NAME

        // A missing or unreadable file leaves the in-memory set as it is.
        val fileData: ByteArray = MRGSFileManager.readFile(filePath) ?: return
        val secretKey: String = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER)
        MRGS.decode(fileData, secretKey.toByteArray(Charsets.UTF_8))?.let { decodedData ->
            try {
                val base64Decode = Base64.decode(decodedData, Base64.DEFAULT)
                val historyPurchaseJsonArrayString = String(base64Decode, Charsets.UTF_8)
                val historyPurchaseJsonArray = JSONArray(historyPurchaseJsonArrayString)
                // An empty saved array returns before the clear, so current entries are kept.
                if (historyPurchaseJsonArray.length() == 0) {
                    MRGSLog.d("InAppPurchaseTracker can't restore history purchases: no saved items.")
                    return
                }

                // Need to clear previous entries before restore
                if (historyPurchasesSet.isNotEmpty()) historyPurchasesSet.clear()

                for (i in 0 until historyPurchaseJsonArray.length()) {
                    val jsonString = historyPurchaseJsonArray.get(i).toString()
                    try {
                        historyPurchasesSet.add(InAppHistoryPurchase(jsonString))
                    } catch (e: JSONException) {
                        MRGSLog.d("Can't create history purchase from $jsonString : $e")
                    }
                }
                MRGSLog.d("InAppPurchaseTracker restore history purchases size: ${historyPurchasesSet.size}")
            } catch (e: IllegalArgumentException) {
                MRGSLog.d("Decoded data exception: $e")
            }
        }
    }

    /**
     * Queued queries run from onBillingSetupFinished, on the thread that delivers that callback.
     */
    private fun executeGoogleQueryAction(googleQuery: () -> Unit) {
        // If client is connected - just run query
        if (isClientConnected.get()) {
            googleQuery.invoke()
        } else {
            // Queue googleQuery and initiate connection to service
            googleRequestQueue.add(googleQuery)
            connectToService()
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        connectingInProgress = false
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            isClientConnected.set(true)
            // A failed setup leaves queued queries waiting for a later successful connection.
            proceedRequestQueue()
        } else {
            isClientConnected.set(false)
            MRGSLog.d("InAppPurchaseTracker Google Billing client can not connect to billing service: ${billingResult.debugMessage}")
        }
    }

    override fun onBillingServiceDisconnected() {
        isClientConnected.set(false)
        connectingInProgress = false
        MRGSLog.d("InAppPurchaseTracker Google Billing Service Disconnected")
        // The retry is posted to the main looper after CONNECTION_ATTEMPT_DELAY ms (3 s). It is
        // skipped once attemptsCounter is above MAX_CONNECT_ATTEMPTS.
        if (attemptsCounter <= MAX_CONNECT_ATTEMPTS) {
            Handler(Looper.getMainLooper()).postDelayed({
                connectToService()
            }, CONNECTION_ATTEMPT_DELAY)
        }
    }

    private fun proceedRequestQueue() {
        if (googleRequestQueue.isNotEmpty()) {
            // Execute Google queries queue
            googleRequestQueue.forEach {
                it.invoke()
            }
            // The queue is cleared after running, so each deferred query runs at most once per
            // successful setup.
            googleRequestQueue.clear()
        }
    }
}
