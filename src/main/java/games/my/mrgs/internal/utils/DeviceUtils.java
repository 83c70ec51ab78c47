/*
 * Static helpers that read device identifiers, capability flags and a few app facts, turning
 * failures into null, false, zero or empty defaults. Advertising and vendor ids come from wrapper
 * clients and are filtered against IdClient.INVALID_IDS. The user agent and the Google and Huawei
 * service checks are computed lazily under the class lock and cached in static fields.
 * collectDeviceInfo is the main consumer: it waits for the OpenUDID callback, then on a background
 * thread builds a map from the device singleton, the id helpers and collectAdvertisingIds, which
 * queries each provider only after that provider's availability check passes.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.webkit.WebSettings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.identifier.advertising.AmazonAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class DeviceUtils {

    /**
     * Cached user agent; it stays empty until a lookup yields a non-null value, and
     * userAgentAttempts counts lookups so that at most USER_AGENT_MAX_ATTEMPTS are tried.
     */
    private static Optional<String> userAgent = Optional.empty();
    private static int userAgentAttempts = 0;

    private static final int USER_AGENT_MAX_ATTEMPTS = 3;
    /**
     * Public switch read by getAndroidId; while true, the Android id is never queried and null is
     * returned.
     */
    public static boolean isAnonymizationEnabled = false;

    private DeviceUtils() {}

    /**
     * Returns null when the client yields null or one of the sentinel values in
     * IdClient.INVALID_IDS; hasAdvertisingId applies the same test to a fresh getId call.
     */
    public static String getAdvertisingId() {
        String id = AdvertisingIdClientWrapper.getClient().getId();
        return (id == null || IdClient.INVALID_IDS.contains(id)) ? null : id;
    }

    public static boolean hasAdvertisingId() {
        String id = AdvertisingIdClientWrapper.getClient().getId();
        return ((id != null) && !IdClient.INVALID_IDS.contains(id));
    }

    /**
     * Same null and INVALID_IDS filtering as getAdvertisingId, applied to the vendor client.
     */
    public static String getVendorId() {
        String id = VendorIdClientWrapper.getClient().getId();
        return (id == null || IdClient.INVALID_IDS.contains(id)) ? null : id;
    }

    public static boolean hasVendorId() {
        String id = VendorIdClientWrapper.getClient().getId();
        return ((id != null) && !IdClient.INVALID_IDS.contains(id));
    }


    /**
     * Treats a reachability code of zero as offline; any exception from the device singleton also
     * yields false.
     */
    public static boolean isNetworkAvailable() {
        boolean result = false;
        try {
            result = MRGSDevice.getInstance().getReachability() != 0;
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Delegates to the service singleton and falls back to false if that call throws.
     */
    public static boolean isTestDevice() {
        try {
            return MRGService.getInstance().isTestDevice();
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns null when anonymization is on or the device singleton throws; hasAndroidId also
     * treats an empty string as absent.
     */
    public static String getAndroidId() {
        String result = null;
        try {
            if (!isAnonymizationEnabled) {
                result = MRGSDevice.getInstance().getAndroidId();
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static boolean hasAndroidId() {
        String aid = getAndroidId();
        return MRGSStringUtils.isNotEmpty(aid);
    }

    /**
     * Runs the possibly slow getUserAgent lookup off the calling thread; the callback receives an
     * empty string when the background result is absent.
     */
    public static void getUserAgentAsync(final Context context, Consumer<String> callback) {
        MRGSThreadUtil.invokeInBackground(() -> getUserAgent(context).get(), (agent -> callback.accept(agent.orElse(""))));
    }

    /**
     * Double-checked lazy lookup. The outer test skips locking once the agent is cached, the
     * attempts are spent or there is no context; the inner test repeats it under the class lock so
     * that each concurrent caller counts as one attempt. Each attempt asks WebSettings for the
     * default agent and falls back to the http.agent system property if that throws. A null result
     * leaves userAgent empty, so a later call retries; for example, after three null results every
     * later call returns empty without trying again.
     */
    public static Optional<String> getUserAgent(final Context context) {
        if (!userAgent.isPresent() && userAgentAttempts < USER_AGENT_MAX_ATTEMPTS && context != null) {
            synchronized (DeviceUtils.class) {
                if (!userAgent.isPresent() && userAgentAttempts < USER_AGENT_MAX_ATTEMPTS) {
                    userAgentAttempts++;
                    try {
                        userAgent = Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
                    } catch (Throwable e) {
                        MRGSLog.vp("DeviceUtils#getUserAgent exception: " + e);
                        userAgent = Optional.ofNullable(System.getProperty("http.agent"));
                    }
                }
            }
        }
        return userAgent;
    }

    /**
     * Returns the app's targetSdkVersion from its own ApplicationInfo, or 0 when the package
     * lookup fails.
     */
    public static int getTargetVersion(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            return applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            MRGSLog.vp("DeviceUtils#getTargetVersion exception: " + e);
            return 0;
        }
    }

    /**
     * True only for ORIENTATION_PORTRAIT; landscape and undefined orientations both give false.
     */
    public static boolean isPortraitOrientation(Context context) {
        Resources resources = context.getResources();
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Returns the cached device id at once when it is present. Otherwise it starts the
     * asynchronous OpenUDID lookup on the serial executor and blocks the caller for up to 15
     * seconds. On timeout, interruption or failure, the task is cancelled with interruption, which
     * ends its sleep loop, and whatever getDeviceId returns at that point is handed back.
     */
    public static String getDeviceIdBlocking() {
        DeviceImpl device = (DeviceImpl) MRGSDevice.getInstance();

        String openUDID = device.getDeviceId();
        if (MRGSStringUtils.isNotEmpty(openUDID)) {
            return openUDID;
        }

        // Polls until the asynchronous OpenUDID callback delivers a value
        FutureTask<String> future = new FutureTask<>(new Callable<String>() {
            // isRunning prevents a second getOpenUDID request if call() runs again; the volatile
            // fields make the callback's writes visible to the polling thread.
            private volatile boolean isDone = false;
            private volatile boolean isRunning = false;
            private volatile String result;

            @Override
            public String call() throws InterruptedException {
                if (!isRunning) {
                    isRunning = true;
                    MRGSDevice.getInstance().getOpenUDID(this::onDeviceId);
                }
                // Sleeps in 100 ms steps until onDeviceId sets isDone; only the callback or the
                // interrupt from cancel(true) ends this loop.
                while (!isDone) {
                    Thread.sleep(100);
                }
                return result;
            }

            private void onDeviceId(String result) {
                this.result = result;
                isDone = true;
            }
        });

        try {
            // The task runs on the shared single-thread executor, so while it polls, other tasks
            // on that executor wait behind it.
            ThreadUtils.getSerialExecutor().execute(future);
            return future.get(15, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            future.cancel(true);
            MRGSLog.vp("DeviceUtils#getDeviceIdBlocking exception: " + e);
            return device.getDeviceId();
        }
    }

    /**
     * Hands the OpenUDID result to a background pool thread instead of the thread that delivered
     * the callback.
     */
    public static void getDeviceIdAsync(Consumer<String> onUDID) {
        MRGSDevice.getInstance().getOpenUDID(dId -> ThreadUtils.invokeInBackground(() -> onUDID.accept(dId)));
    }

    /**
     * Casts the service to MRGServiceImpl; any exception, including a failed cast, yields null.
     */
    public static String getAppsFlyerId() {
        try {
            return ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
        } catch (Exception ignored) {
        }
        return null;
    }

    public static boolean hasAppsFlyerId() {
        String id = getAppsFlyerId();
        return MRGSStringUtils.isNotEmpty(id);
    }

    /**
     * Tri-state cache: null means not yet checked. Once set, the value is never recomputed, and a
     * failed check is cached as false.
     */
    private static volatile Boolean hasGoogleServices = null;

    /**
     * Double-checked lazy check under the class lock. The first caller asks GoogleApiAvailability
     * and stores whether the status equals ConnectionResult.SUCCESS; later callers read the
     * volatile field without locking.
     */
    public static boolean hasGoogleServices() {
        Boolean result = hasGoogleServices;
        if (result == null) {
            synchronized (DeviceUtils.class) {
                if ((result = hasGoogleServices) == null) {
                    try {
                        Context context = MRGService.getAppContext();
                        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                        result = hasGoogleServices = (status == ConnectionResult.SUCCESS);

                    } catch (Throwable e) {
                        result = false;
                        hasGoogleServices = false;
                        MRGSLog.warning("Couldn't check Google services on this device, cause: " + e);
                    }
                }
            }
        }
        return result;
    }

    private static volatile Boolean hasHuaweiServices = null;

    /**
     * Same scheme as hasGoogleServices, with a status of 0 from HuaweiApiAvailability counted as
     * available.
     */
    public static boolean hasHuaweiServices() {
        Boolean result = hasHuaweiServices;
        if (result == null) {
            synchronized (DeviceUtils.class) {
                if ((result = hasHuaweiServices) == null) {
                    try {
                        Context context = MRGService.getAppContext();
                        int status = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context);
                        result = hasHuaweiServices = status == 0;
                    } catch (Throwable e) {
                        result = false;
                        hasHuaweiServices = false;
                        MRGSLog.warning("Couldn't check Huawei services on this device, cause: " + e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each get...Info and is...Available method below wraps one IdClient with the app context,
     * logs any Throwable and returns null or false instead of throwing; collectAdvertisingIds
     * calls the availability method before the info method.
     */
    public static IdClient.Info getAfidInfo() {
        try {
            Context context = MRGService.getAppContext();
            return AmazonAdvertisingIdClient.INSTANCE.getInfo(context);
        } catch (Throwable e) {
            MRGSLog.error("getAfidInfo", e);
        }
        return null;
    }

    public static boolean isAfidAvailable() {
        try {
            Context context = MRGService.getAppContext();
            return AmazonAdvertisingIdClient.INSTANCE.isAvailable(context);
        } catch (Throwable e) {
            MRGSLog.error("isAfidAvailable failed", e);
        }
        return false;
    }

    public static IdClient.Info getGaidInfo() {
        try {
            Context context = MRGService.getAppContext();
            return GoogleAdvertisingIdClient.getClient().getInfo(context);
        } catch (Throwable e) {
            MRGSLog.error("getGaidInfo failed", e);
        }
        return null;
    }

    public static boolean isGaidAvailable() {
        try {
            Context context = MRGService.getAppContext();
            return GoogleAdvertisingIdClient.getClient().isAvailable(context);
        } catch (Throwable e) {
            MRGSLog.error("isGaidAvailable", e);
        }
        return false;
    }

    public static IdClient.Info getAsidInfo() {
        try {
            Context context = MRGService.getAppContext();
            return GoogleVendorIdClient.getClient().getInfo(context);
        } catch (Throwable e) {
            MRGSLog.error("getAsidInfo", e);
        }
        return null;
    }

    public static boolean isAsidAvailable() {
        try {
            Context context = MRGService.getAppContext();
            return GoogleVendorIdClient.getClient().isAvailable(context);
        } catch (Throwable e) {
            MRGSLog.error("isAsidAvailable", e);
        }
        return false;
    }

    public static IdClient.Info getOaidInfo() {
        try {
            Context context = MRGService.getAppContext();
            return HuaweiAdvertisingIdClient.getClient().getInfo(context);
        } catch (Throwable e) {
            MRGSLog.error("getOaidInfo", e);
        }
        return null;
    }

    public static boolean isOaidAvailable() {
        try {
            Context context = MRGService.getAppContext();
            return HuaweiAdvertisingIdClient.getClient().isAvailable(context);
        } catch (Throwable e) {
            MRGSLog.error("isOaidAvailable", e);
        }
        return false;
    }

    public static IdClient.Info getOdidInfo() {
        try {
            Context context = MRGService.getAppContext();
            return HuaweiVendorIdClient.getClient().getInfo(context);
        } catch (Throwable e) {
            MRGSLog.error("getOdidInfo", e);
        }
        return null;
    }

    public static boolean isOdidAvailable() {
        try {
            Context context = MRGService.getAppContext();
            return HuaweiVendorIdClient.getClient().isAvailable(context);
        } catch (Throwable e) {
            MRGSLog.error("isOdidAvailable", e);
        }
        return false;
    }

    /**
     * Rejects a null callback up front, then waits for the OpenUDID callback and builds the map on
     * a background thread, so onInfo runs there and not on the caller's thread. The advertising
     * and vendor ids are added only when present, and testDevice appears only when true.
     */
    public static void collectDeviceInfo(Consumer<Map<String, Object>> onInfo) {
        Preconditions.checkNotNull(onInfo, "Callback cannot be null");
        final MRGSDevice device = MRGSDevice.getInstance();
        device.getOpenUDID(dId -> MRGSThreadUtil.invokeInBackground(() -> {
            Map<String, Object> infoMap = new HashMap<>();

            infoMap.put("openUDID", dId);
            infoMap.put("currentTime", MRGS.timeUnix());
            infoMap.put("screenScale", 1);
            infoMap.put("udid", getDeviceIdOrUUID());
            infoMap.put("language", device.getLanguage());
            infoMap.put("country", device.getCountry());
            infoMap.put("systemVersion", device.getSystemVersion());
            infoMap.put("name", device.getName());
            infoMap.put("model", device.getModel());
            infoMap.put("localizedModel", device.getModel());
            infoMap.put("systemName", device.getSystemName());

            infoMap.put("memoryMax", device.getHwMemoryMax());
            infoMap.put("memoryUse", device.getHwMemoryUse());

            infoMap.put("screenWidth", device.getScreenWidth());
            infoMap.put("screenHeight", device.getScreenHeight());
            infoMap.put("applicationWidth", device.getApplicationWidth());
            infoMap.put("applicationHeight", device.getApplicationHeight());

            infoMap.put("scaleDensity", device.getScreenScaleDensity());
            infoMap.put("screenDpiX", device.getScreenDpiX());
            infoMap.put("screenDpiY", device.getScreenDpiY());

            infoMap.put("timeZone", device.getTimeZone());
            infoMap.put("platform", device.getPlatform());
            infoMap.put("reachability", device.getReachability());
            infoMap.put("carrier", device.getCarrier());
            // Rooted status is sent as the string "1" or "0" rather than as a boolean.
            infoMap.put("jailbreak", device.isRooted() ? "1" : "0");

            if (hasAdvertisingId()) {
                infoMap.put("advertisingIdentifier", getAdvertisingId());
            }
            if (hasVendorId()) {
                infoMap.put("identifierForVendor", getVendorId());
            }
            if (isTestDevice()) {
                infoMap.put("testDevice", 1);
            }

            // Merged last, so any equal key would overwrite one set above; none of the keys set
            // here collide with them.
            infoMap.putAll(collectAdvertisingIds());

            onInfo.accept(infoMap);
        }));
    }

    /**
     * Generates a default id through OpenUDID from the app context, returning an empty string if
     * that throws.
     */
    private static String getDeviceIdOrUUID(){
        try {
            Context context = MRGService.getAppContext();
            return OpenUDID.getInstance().generateDeviceIdDefault(context);
        } catch (Throwable e) {
            MRGSLog.warning("Couldn't generate DeviceIdOrUUID");
        }
        return "";
    }

    /**
     * deviceHasGms and deviceHasHms are always present. Each id key appears only when its service
     * flag is true, its availability check passes and getInfo returns non-null. For example, if
     * only the Google check passes, asid is unavailable and gaid info is returned, the map holds
     * deviceHasGms=true, gaid, gaidLatStatus and deviceHasHms=false. The afid lookup runs
     * regardless of either service flag.
     */
    public static Map<String, Object> collectAdvertisingIds() {
        final Map<String, Object> infoMap = new HashMap<>();

        final boolean isGms = hasGoogleServices();
        infoMap.put("deviceHasGms", isGms);
        if (isGms) {
            if (isGaidAvailable()) {
                IdClient.Info info = getGaidInfo();
                if (info != null) {
                    infoMap.put("gaid", info.getId());
                    infoMap.put("gaidLatStatus", info.isLimitAdTrackingEnabled());
                }
            }

            if (isAsidAvailable()) {
                IdClient.Info info = getAsidInfo();
                if (info != null) {
                    infoMap.put("appSetId", info.getId());
                }
            }
        }

        final boolean isHms = hasHuaweiServices();
        infoMap.put("deviceHasHms", isHms);
        if (isHms) {
            if (isOaidAvailable()) {
                IdClient.Info info = getOaidInfo();
                if (info != null) {
                    infoMap.put("oaid", info.getId());
                    infoMap.put("oaidLatStatus", info.isLimitAdTrackingEnabled());
                }
            }
            if (isOdidAvailable()) {
                IdClient.Info info = getOdidInfo();
                if (info != null) {
                    infoMap.put("odid", info.getId());
                }
            }
        }

        if (isAfidAvailable()) {
            IdClient.Info info = getAfidInfo();
            if (info != null) {
                infoMap.put("amazonAdvertisingId", info.getId());
                infoMap.put("amazonLatStatus", info.isLimitAdTrackingEnabled());
            }
        }

        return infoMap;
    }
}
