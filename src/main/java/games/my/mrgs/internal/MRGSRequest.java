/*
 * Builds a receipt-check request as three maps: query values (GET), body values (POST) and send
 * options (SENDING_PARAMS). build() wraps these three maps into one MRGSMap. BankCheckReceipt
 * fills all three in its constructor with a fixed action, platform and sandbox flags. Its chained
 * setters then add purchase, product and store details before build() is called. Product details
 * go into a nested product map that the constructor places under the POST key "product". Google,
 * Huawei and Samsung purchase data goes into the send options rather than the body.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSStringUtils;

public abstract class MRGSRequest {

    /**
     * Query-string values; BankCheckReceipt puts the action name and the product SKU here.
     */
    protected final MRGSMap mGet = new MRGSMap();
    /**
     * Body values, including the nested product map stored under "product".
     */
    protected final MRGSMap mPost = new MRGSMap();
    /**
     * Options for how the request is sent rather than what it carries, such as SEND_NOW, SECURE
     * and the store purchase data.
     */
    protected final MRGSMap mSendingParams = new MRGSMap();

    /**
     * Wraps the three maps in a new outer map on each call, under the keys GET, POST and
     * SENDING_PARAMS.
     */
    public MRGSMap build() {
        return new MRGSMap()
            .addObject("GET", mGet)
            .addObject("POST", mPost)
            .addObject("SENDING_PARAMS", mSendingParams);
    }

    public static final class BankCheckReceipt extends MRGSRequest {

        /**
         * Filled by the product setters; it is sent only through the POST key "product" set in the
         * constructor, never on its own.
         */
        private final MRGSMap mProduct = new MRGSMap();

        /**
         * Delegates with storeReceipt false, so a request made this way always carries NOT_STORE.
         */
        public BankCheckReceipt(boolean sandbox) {
            this(sandbox, false);
        }

        /**
         * The sandbox flag is written twice: as a number in the body and as a boolean send option.
         * For example, sandbox true with storeReceipt false gives stat_only 1, PAYMENT_STAT_ONLY
         * true and NOT_STORE true. Sandbox false with storeReceipt true gives stat_only 0,
         * PAYMENT_STAT_ONLY false and no NOT_STORE key at all.
         */
        public BankCheckReceipt(boolean sandbox, boolean storeReceipt) {
            mGet.put("action", "BankCheckReceipt");
            mPost.put("product", mProduct);
            mPost.put("platform", "Android");
            mPost.put("stat_only", sandbox ? 1 : 0);

            mSendingParams.put("SEND_NOW", true);
            mSendingParams.put("SECURE", true);
            mSendingParams.put("PAYMENT_STAT_ONLY", sandbox);
            if (!storeReceipt) {
                mSendingParams.put("NOT_STORE", true);
            }
        }

        public BankCheckReceipt setBilling(String billing) {
            mPost.put("billing", billing);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            mPost.put("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String transactionReceipt) {
            mPost.put("transactionReceipt", transactionReceipt);
            return this;
        }

        /**
         * One SKU fills three slots: the query key sq, the body key transactionIdentifier and the
         * product's productIdentifier. For SKU "gems_100", all three hold "gems_100".
         */
        public BankCheckReceipt setProductSku(String productSku) {
            mGet.put("sq", productSku);
            mPost.put("transactionIdentifier", productSku);
            mProduct.put("productIdentifier", productSku);
            return this;
        }

        public BankCheckReceipt setProductTitle(String productTitle) {
            mProduct.put("localizedTitle", productTitle);
            return this;
        }

        public BankCheckReceipt setProductDescription(String productDescription) {
            mProduct.put("localizedDescription", productDescription);
            return this;
        }

        /**
         * Stores a numeric price together with its locale; the String overload below stores only
         * the price and does not touch localeIdentifier.
         */
        public BankCheckReceipt setPrice(double price, String localeIdentifier) {
            mProduct.put("price", price);
            mProduct.put("localeIdentifier", localeIdentifier);
            return this;
        }

        public BankCheckReceipt setPrice(String price) {
            mProduct.put("price", price);
            return this;
        }

        /**
         * Builds a new nested map on each call and stores it under the product key offerPrice; the
         * String overload leaves localeIdentifier out of that nested map.
         */
        public BankCheckReceipt addOfferPrice(double price, String localeIdentifier) {
            final MRGSMap obj = new MRGSMap();
            obj.put("price", price);
            obj.put("localeIdentifier", localeIdentifier);
            mProduct.put("offerPrice", obj);
            return this;
        }

        public BankCheckReceipt addOfferPrice(String price) {
            final MRGSMap obj = new MRGSMap();
            obj.put("price", price);
            mProduct.put("offerPrice", obj);
            return this;
        }

        public BankCheckReceipt setUserId(String userId) {
            mPost.put("userId", userId);
            return this;
        }

        public BankCheckReceipt setPromoFlag(boolean promoFlag) {
            mPost.put("promo", promoFlag);
            return this;
        }

        /**
         * A promo code that MRGSStringUtils.isNotEmpty rejects adds no promocode key to the body,
         * rather than storing an empty value.
         */
        public BankCheckReceipt setPromoCode(String promoCode) {
            if (MRGSStringUtils.isNotEmpty(promoCode)) {
                mPost.put("promocode", promoCode);
            }
            return this;
        }

        public BankCheckReceipt setProductType(String productType) {
            mPost.put("productType", productType);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String developerPayload) {
            mPost.put("developerPayload", developerPayload);
            return this;
        }

        public BankCheckReceipt setQuantity(int quantity) {
            mPost.put("quantity", quantity);
            return this;
        }

        public BankCheckReceipt setTransactionUser(String transactionUser) {
            mPost.put("transactionUser", transactionUser);
            return this;
        }

        public BankCheckReceipt setVerifyUrl(String verifyUrl) {
            mPost.put("verifyUrl", verifyUrl);
            return this;
        }

        public BankCheckReceipt setCarrierId(String carrierId) {
            mPost.put("carrierId", carrierId);
            return this;
        }

        /**
         * Google purchase data goes into the send options, not the body, as three separate string
         * entries.
         */
        public BankCheckReceipt setGooglePurchaseInfo(String purchaseJsonObject, String dataSignature, String basePlatform) {
            mSendingParams.put("GOOGLE_ITEM", purchaseJsonObject);
            mSendingParams.put("GOOGLE_DATA", dataSignature);
            mSendingParams.put("GOOGLE_SIGNATURE", basePlatform);
            return this;
        }

        /**
         * Huawei purchase data is grouped into one nested map under HUAWEI_ITEM in the send
         * options, with the price amount passed as a long.
         */
        public BankCheckReceipt setHuaweiPurchaseInfo(String productId, String transactionId, String skuType, long priceAmountMicros, String priceCurrencyCode) {
            final MRGSMap map = new MRGSMap();
            map.put("productId", productId);
            map.put("transaction_id", transactionId);
            map.put("price_amount_micros", priceAmountMicros);
            map.put("price_currency_code", priceCurrencyCode);
            map.put("type", skuType);

            mSendingParams.put("HUAWEI_ITEM", map);
            return this;
        }

        /**
         * Uses the same keys as the Huawei map but is stored under SAMSUNG_ITEM. Here
         * price_amount_micros is a String, so the two maps carry different value types for that
         * key.
         */
        public BankCheckReceipt setSamsungPurchaseInfo(String productId, String transactionId, String skuType, String priceAmountMicros, String priceCurrencyCode) {
            final MRGSMap map = new MRGSMap();
            map.put("productId", productId);
            map.put("transaction_id", transactionId);
            map.put("price_amount_micros", priceAmountMicros);
            map.put("price_currency_code", priceCurrencyCode);
            map.put("type", skuType);

            mSendingParams.put("SAMSUNG_ITEM", map);
            return this;
        }

        /**
         * Analytics price values go into the send options rather than the body, under price_micros
         * and currency.
         */
        public BankCheckReceipt setAnalyticsPriceMicros(String priceMicros) {
            mSendingParams.put("price_micros", priceMicros);
            return this;
        }

        public BankCheckReceipt setAnalyticsPriceCurrency(String priceCurrency) {
            mSendingParams.put("currency", priceCurrency);
            return this;
        }

    }
}
