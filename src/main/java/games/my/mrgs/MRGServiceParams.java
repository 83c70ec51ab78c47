/*
 * Holds the settings used to start the SDK: a required app id, app secret and platform, plus
 * mutable flags and optional strings for debugging, test-device mode, crash reports, push icons,
 * deferred push start, notification tray clearing, billing substitution, payment tracking, UTM
 * source, user anonymization and billing version. Instances come from init, which runs
 * precondition checks on the required values, or from from, which parses a JSONObject under the J_
 * keys that toJson writes back. copy yields a separate holder whose setters leave the source
 * unchanged, and toString prints a readable summary.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class MRGServiceParams {
    public static final int DEFAULT_BILLING_VERSION = 1;

    /**
     * Keys shared by the JSON constructor and toJson; renaming one changes both the input accepted
     * and the output produced.
     */
    private static final String J_APP_ID = "app_id";
    private static final String J_APP_SECRET = "app_secret";
    private static final String J_PLATFORM = "platform";
    private static final String J_DEBUGGABLE = "is_debuggable";
    private static final String J_TEST_DEVICE = "is_test_device";
    private static final String J_CRASH_REPORT_ENABLED = "is_crash_report_enabled";
    private static final String J_PUSH_ICON = "push_icon";
    private static final String J_PUSH_ICON_LARGE = "push_icon_large";
    private static final String J_DEFERRED_PUSH_START = "deferred_push_start";
    private static final String J_CLEAR_NOTIFICATION_TRAY = "clear_notification_tray_enabled";
    private static final String J_SUBSTITUTION_BILLING = "substitution_billing";
    private static final String J_AUTOMATIC_PAYMENT_TRACKING = "automatic_payment_tracking";
    private static final String J_UTM_SOURCE = "utm_source";
    private static final String J_USER_ANONYMIZATION = "user_anonymization";

    private final String appId;
    private final String appSecret;
    private final MRGSPlatform platform;

    /**
     * Defaults for the optional settings; only clear-notification-tray and automatic payment
     * tracking start as true.
     */
    private boolean isDebuggable = false;
    private boolean isTestDevice = false;
    private boolean isCrashReportEnabled = false;
    private String pushIcon = null;
    private String pushIconLarge = null;
    private boolean deferredPushStart = false;
    private boolean isClearNotificationTrayEnabled = true;
    private String substitutionBilling = null;

    private boolean automaticPaymentTracking = true;

    private String utmSource = null;

    private boolean isUserAnonymizationEnabled = false;

    /**
     * Neither JSON path handles this value, so only the copy constructor and
     * setBillingVersionAtFirstRun move it away from DEFAULT_BILLING_VERSION.
     */
    private int billingVersion = DEFAULT_BILLING_VERSION;

    /**
     * Copies every field one by one, billingVersion included; a field added to the class must also
     * be added here, or copy() will reset it to its initializer.
     */
    MRGServiceParams(@NonNull MRGServiceParams serviceParams) {
        this.appId = serviceParams.appId;
        this.appSecret = serviceParams.appSecret;
        this.platform = serviceParams.platform;
        this.isDebuggable = serviceParams.isDebuggable;
        this.isTestDevice = serviceParams.isTestDevice;
        this.isCrashReportEnabled = serviceParams.isCrashReportEnabled;
        this.pushIcon = serviceParams.pushIcon;
        this.pushIconLarge = serviceParams.pushIconLarge;
        this.deferredPushStart = serviceParams.deferredPushStart;
        this.isClearNotificationTrayEnabled = serviceParams.isClearNotificationTrayEnabled;
        this.substitutionBilling = serviceParams.substitutionBilling;
        this.automaticPaymentTracking = serviceParams.automaticPaymentTracking;
        this.utmSource = serviceParams.utmSource;
        this.isUserAnonymizationEnabled = serviceParams.isUserAnonymizationEnabled;
        this.billingVersion = serviceParams.billingVersion;
    }

    /**
     * Performs no validation itself; init is the public path that checks the three arguments
     * first.
     */
    MRGServiceParams(@NonNull String appId,
                     @NonNull String appSecret,
                     @NonNull MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    MRGServiceParams(@NonNull JSONObject jsonObject) throws JSONException {
        // optString returns an empty string rather than null for a missing key, so an absent
        // app_id and a blank one reach this check the same way.
        this.appId = jsonObject.optString(J_APP_ID);
        if (MRGSStringUtils.isEmpty(appId)) {
            throw new JSONException("App id cannot be null or empty.");
        }

        this.appSecret = jsonObject.optString(J_APP_SECRET);
        if (MRGSStringUtils.isEmpty(appSecret)) {
            throw new JSONException("App secret cannot be null or empty.");
        }

        // Any IllegalArgumentException from MRGSPlatform.from is rethrown as a JSONException
        // carrying the raw value, so callers of from() handle a single checked exception type.
        try {
            this.platform = MRGSPlatform.from(jsonObject.optString(J_PLATFORM));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Invalid MRGS platform: " + jsonObject.optString(J_PLATFORM));
        }

        isDebuggable = jsonObject.optBoolean(J_DEBUGGABLE, false);
        isTestDevice = jsonObject.optBoolean(J_TEST_DEVICE, false);
        isCrashReportEnabled = jsonObject.optBoolean(J_CRASH_REPORT_ENABLED, false);
        // Missing string keys come back from optString as empty strings, not null, so params built
        // from JSON hold "" for an absent push icon, large push icon, substitution billing or UTM
        // source.
        pushIcon = jsonObject.optString(J_PUSH_ICON);
        pushIconLarge = jsonObject.optString(J_PUSH_ICON_LARGE);
        deferredPushStart = jsonObject.optBoolean(J_DEFERRED_PUSH_START, false);
        // Fallbacks mirror the field initializers: true here and for automatic payment tracking,
        // false for the other flags.
        isClearNotificationTrayEnabled = jsonObject.optBoolean(J_CLEAR_NOTIFICATION_TRAY, true);
        substitutionBilling = jsonObject.optString(J_SUBSTITUTION_BILLING);
        automaticPaymentTracking = jsonObject.optBoolean(J_AUTOMATIC_PAYMENT_TRACKING, true);
        utmSource = jsonObject.optString(J_UTM_SOURCE);
        isUserAnonymizationEnabled = jsonObject.optBoolean(J_USER_ANONYMIZATION, false);
    }

    public String getSubstitutionBilling() {
        return substitutionBilling;
    }

    public void setSubstitutionBilling(@Nullable String substitutionBilling) {
        this.substitutionBilling = substitutionBilling;
    }

    @NonNull
    public static MRGServiceParams init(@NonNull String appId,
                                        @NonNull String appSecret,
                                        @NonNull MRGSPlatform platform) {
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");
        Preconditions.checkNotNull(platform, "MRGS platform cannot be null");
        return new MRGServiceParams(appId, appSecret, platform);
    }

    @NonNull
    public static MRGServiceParams from(@NonNull JSONObject jsonObject) throws JSONException {
        return new MRGServiceParams(jsonObject);
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public String getAppSecret() {
        return appSecret;
    }

    @NonNull
    public MRGSPlatform getPlatform() {
        return platform;
    }

    public boolean isDebuggable() {
        return isDebuggable;
    }

    public void setDebuggable(boolean debuggable) {
        isDebuggable = debuggable;
    }

    public boolean isTestDevice() {
        return isTestDevice;
    }

    public void setTestDevice(boolean testDevice) {
        isTestDevice = testDevice;
    }

    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }

    public void setCrashReportEnabled(boolean crashReportEnabled) {
        isCrashReportEnabled = crashReportEnabled;
    }

    @Nullable
    public String getPushIcon() {
        return pushIcon;
    }

    public void setPushIcon(@Nullable String pushIcon) {
        this.pushIcon = pushIcon;
    }

    @Nullable
    public String getPushIconLarge() {
        return pushIconLarge;
    }

    public void setPushIconLarge(@Nullable String pushIconLarge) {
        this.pushIconLarge = pushIconLarge;
    }

    public boolean isDeferredPushStart() {
        return deferredPushStart;
    }

    public void setDeferredPushStart(boolean deferredPushStart) {
        this.deferredPushStart = deferredPushStart;
    }

    public boolean isClearNotificationTrayEnabled() {
        return isClearNotificationTrayEnabled;
    }

    public void setClearNotificationTrayEnabled(boolean clearNotificationTrayEnabled) {
        isClearNotificationTrayEnabled = clearNotificationTrayEnabled;
    }

    /**
     * This pair and getSubstitutionBilling/setSubstitutionBilling read and write the same
     * substitutionBilling field, so each pair sees changes made through the other.
     */
    @Nullable
    public String getBillingSubstitution() {
        return substitutionBilling;
    }

    public void setBillingSubstitution(@Nullable String substitutionBilling) {
        this.substitutionBilling = substitutionBilling;
    }

    @Nullable
    public String getUtmSource() {
        return utmSource;
    }

    public void setUtmSource(@Nullable String utmSource) {
        this.utmSource = utmSource;
    }

    public void setUserAnonymizationEnabled(boolean isEnabled) {
        isUserAnonymizationEnabled = isEnabled;
    }

    public boolean isUserAnonymizationEnabled() {
        return isUserAnonymizationEnabled;
    }

    public boolean isAutomaticPaymentTracking() {
        return automaticPaymentTracking;
    }

    public void setAutomaticPaymentTracking(boolean automaticPaymentTracking) {
        this.automaticPaymentTracking = automaticPaymentTracking;
    }

    public int getBillingVersionAtFirstRun() {
        return billingVersion;
    }

    public void setBillingVersionAtFirstRun(int billingVersion) {
        this.billingVersion = billingVersion;
    }

    @NonNull
    public MRGServiceParams copy() {
        return new MRGServiceParams(this);
    }

    /**
     * putOpt skips null values, so an unset push icon, substitution billing or UTM source produces
     * no key; traced through from(), a null pushIcon is omitted here and comes back as "" instead
     * of null. billingVersion is not written.
     */
    @NonNull
    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.putOpt(J_APP_ID, appId);
        jsonObject.putOpt(J_APP_SECRET, appSecret);
        jsonObject.putOpt(J_PLATFORM, platform.platformName);
        jsonObject.putOpt(J_DEBUGGABLE, isDebuggable);
        jsonObject.putOpt(J_TEST_DEVICE, isTestDevice);
        jsonObject.putOpt(J_CRASH_REPORT_ENABLED, isCrashReportEnabled);
        jsonObject.putOpt(J_PUSH_ICON, pushIcon);
        jsonObject.putOpt(J_PUSH_ICON_LARGE, pushIconLarge);
        jsonObject.putOpt(J_DEFERRED_PUSH_START, deferredPushStart);
        jsonObject.putOpt(J_CLEAR_NOTIFICATION_TRAY, isClearNotificationTrayEnabled);
        jsonObject.putOpt(J_SUBSTITUTION_BILLING, substitutionBilling);
        jsonObject.putOpt(J_AUTOMATIC_PAYMENT_TRACKING, automaticPaymentTracking);
        jsonObject.putOpt(J_UTM_SOURCE, utmSource);
        jsonObject.putOpt(J_USER_ANONYMIZATION, isUserAnonymizationEnabled);
        return jsonObject;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MRGServiceParams{");
        sb.append("appId='").append(appId).append('\'');
        // The secret goes through MRGSStringUtils.cutCredentials instead of being appended as is.
        sb.append(", appSecret='").append(MRGSStringUtils.cutCredentials(appSecret)).append('\'');
        sb.append(", platform=").append(platform);
        sb.append(", isDebuggable=").append(isDebuggable);
        sb.append(", isTestDevice=").append(isTestDevice);
        sb.append(", isCrashReportEnabled=").append(isCrashReportEnabled);
        // Optional strings appear only when non-null: a params object built from JSON without
        // push_icon holds "", so it prints pushIcon='', while one from init leaves the entry out.
        if (pushIcon != null) {
            sb.append(", pushIcon='").append(pushIcon).append('\'');
        }
        if (pushIconLarge != null) {
            sb.append(", pushIconLarge='").append(pushIconLarge).append('\'');
        }
        if (utmSource != null) {
            sb.append(", utmSource='").append(utmSource).append('\'');
        }
        if (substitutionBilling != null) {
            sb.append(", substitutionBilling='").append(substitutionBilling).append('\'');
        }
        // deferredPushStart and billingVersion are not included in this output.
        sb.append(", isClearNotificationTrayEnabled=").append(isClearNotificationTrayEnabled);
        sb.append(", isUserAnonymizationEnabled=").append(isUserAnonymizationEnabled);
        sb.append(", automaticPaymentTracking=").append(automaticPaymentTracking);
        sb.append('}');
        return sb.toString();
    }
}
