/*
 * Wraps a PurchaseHistoryRecord together with its product type ("inapp" or "subs") so the billing
 * wrapper can store, persist and compare purchases. toJson writes only the original JSON, the
 * signature and the type. The String constructor rebuilds the record from those three fields, so
 * every other getter reads from the original JSON. equals and hashCode let sets detect
 * already-known purchases.
 */
package games.my.mrgs.internal.payautotracker

import com.android.billingclient.api.PurchaseHistoryRecord

import org.json.JSONException
import org.json.JSONObject

internal class InAppHistoryPurchase {

    private val record: PurchaseHistoryRecord
    private val type: String

    companion object {
        private const val PURCHASE_RECORD_ORIGINAL = "jsonOriginalPurchaseInfo"
        private const val PURCHASE_SIGNATURE = "purchaseSignature"
        private const val PURCHASE_TYPE = "type"
    }

    constructor(record: PurchaseHistoryRecord, type: String) {
        this.record = record
        this.type = type
    }

    @Throws(JSONException::class)
    constructor(historyPurchaseString: String) {
        val jsonObject = JSONObject(historyPurchaseString)
        this.type = jsonObject.getString(PURCHASE_TYPE)
        record = PurchaseHistoryRecord(jsonObject.getString(PURCHASE_RECORD_ORIGINAL), jsonObject.getString(PURCHASE_SIGNATURE))
    }

    fun getProductIds(): List<String> {
        return record.products
    }

    fun getPurchaseToken(): String {
        return record.purchaseToken
    }

    fun getPurchaseTime(): Long {
        return record.purchaseTime
    }

    fun getSignature(): String {
        return record.signature
    }

    fun getDeveloperPayload(): String {
        return record.developerPayload
    }

    fun getPurchaseType(): String {
        return type
    }

    fun getOriginalJson(): String {
        return record.originalJson
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(PURCHASE_RECORD_ORIGINAL, getOriginalJson())
        jsonObject.put(PURCHASE_SIGNATURE, getSignature())
        jsonObject.put(PURCHASE_TYPE, type)

        return jsonObject
    }

    /**
     * Type is not compared. The product check tests only that this list contains every id in
     * other's list.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as InAppHistoryPurchase

        return getProductIds().containsAll(other.getProductIds()) &&
                getPurchaseToken() == other.getPurchaseToken() &&
                getPurchaseTime() == other.getPurchaseTime()  &&
                getSignature() == other.getSignature()
    }

    /**
     * Hashes one combined list, for example ["gems", token, time, signature]. Product order
     * therefore changes the hash.
     */
    override fun hashCode(): Int {
        return (getProductIds() + getPurchaseToken() + getPurchaseTime() + getSignature()).hashCode()
    }
}
