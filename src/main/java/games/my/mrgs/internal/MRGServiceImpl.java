/*
 * Starts the SDK and holds its shared state. The start stores the params, registers for activity
 * lifecycle events, starts the transfer manager and queues the device registration. It then
 * creates the modules whose params were given and fetches the remote config in the background.
 * Later calls read this state: the current activity, whether the app is in front, the server time
 * from the last answer, and the registered listeners and tracking bridges. Server answers reach
 * this class through TransferDelegate, which passes them to the integration check and the server
 * data delegate.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.api.NoSslTrustingFactory;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's start and its shared state.
 */
public final class MRGServiceImpl extends MRGService {
    /**
     * Only answers to requests with this action reach the server data delegate in
     * TransferDelegate.
     */
    private static final String DEVICE_ACTION = "registerDevice";
    /**
     * The module that each module's params class starts, by class name.
     */
    private static final Map<String, String> MODULES = new HashMap<>();

    static {
        // The only mapping, so MRGSMyTrackerParams is the only params type that starts a module
        // here.
        MODULES.put("games.my.mrgs.my.tracker.MRGSMyTrackerParams", "games.my.mrgs.my.tracker.internal.MRGSMyTrackerModule");
    }

    /**
     * These fields are volatile because lifecycle callbacks, background requests and callers on
     * other threads read values that start writes.
     */
    private volatile Context context;
    private volatile MRGServiceParams params;
    private volatile MRGSServerData.MRGSServerDataDelegate serverDataDelegate;
    private volatile Activity currentActivity;
    private volatile boolean appActive = false;
    private volatile boolean initialized = false;
    private volatile int serverTime = 0;
    private volatile boolean referrerChecked = false;
    /**
     * The Application whose callbacks are registered. It guards against registering twice.
     */
    private Application registeredApplication;

    private final List<OnActivityResultListener> resultListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by module class name, so a later start does not create a module that already exists.
     */
    private final Map<String, MRGSLifecycleModule> modules = new HashMap<>();
    private final List<MobTrackingBridge> trackingBridges = new CopyOnWriteArrayList<>();

    public static void service(@NonNull Context context, @NonNull String appId, @NonNull String appSecret,
                               @Nullable MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        service(context, MRGServiceParams.init(appId, appSecret, MRGSPlatform.ANDROID), null, serverDataDelegate);
    }

    /**
     * Every start goes through the single service instance, so repeated calls overwrite the same
     * state.
     */
    public static void service(@NonNull Context context, @NonNull MRGServiceParams params,
                               @Nullable List<MRGSModuleParams> moduleParams,
                               @Nullable MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        service.start(context, params, moduleParams, serverDataDelegate);
    }

    /**
     * Synchronized so that two concurrent starts do not interleave their state writes and module
     * creation.
     */
    private synchronized void start(Context context, MRGServiceParams params, List<MRGSModuleParams> moduleParams,
                                    MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        // The application context is kept, not the caller's, so a passed Activity is not held for
        // the app's lifetime.
        this.context = context.getApplicationContext();
        // The params are copied, so later changes to the caller's object do not affect the
        // service.
        this.params = params.copy();
        this.serverDataDelegate = serverDataDelegate;
        MRGSLog.d("MRGService.service " + this.params);
        DeviceUtils.isAnonymizationEnabled = params.isUserAnonymizationEnabled();
        if (MRGSStringUtils.isNotEmpty(params.getUtmSource())) {
            MRGS.setUserDefaults("MRGSUtmSource", params.getUtmSource());
        }
        // This runs after context is set, because registerLifecycle reads it.
        registerLifecycle();

        MRGSTransferManager.run(MRGSLogger.getInstance(), new TransferDelegate());
        // The device dictionary may arrive later through the callback, and the registerDevice
        // request is queued only then.
        MRGSDevice.getInstance().getSendDictionary(dictionary -> {
            MRGSMap request = new MRGSMap("GET", new MRGSMap("action", DEVICE_ACTION));
            request.put("POST", dictionary);
            MRGSTransferManager.addToSendingBuffer(request);
        });

        if (moduleParams != null) {
            startModules(moduleParams);
        }
        // This is set before the config request finishes, so isInitialized says nothing about the
        // config.
        initialized = true;
        // request does its network call on the calling thread, so it runs here in the background.
        // A failed request passes null, which onConfigReceived ignores.
        MRGSThreadUtil.invokeInBackground(() -> MRGSRemoteConfig.getInstance().onConfigReceived(request("config")));
    }

    private void registerLifecycle() {
        // Nothing is registered when the context is not an Application. A repeated start with the
        // same Application is also skipped, so the callbacks are never added twice for one app.
        if (!(context instanceof Application) || context == registeredApplication) {
            return;
        }
        registeredApplication = (Application) context;
        registeredApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                currentActivity = activity;
                // Only modules already started hear of the activity start. A module added later
                // misses starts that came earlier.
                for (MRGSLifecycleModule module : modules.values()) {
                    module.onStart(activity);
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                currentActivity = activity;
                // Resume and pause keep appActive and the transfer manager in step with the
                // foreground activity.
                appActive = true;
                MRGSTransferManager.onResume();
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                appActive = false;
                MRGSTransferManager.onPause();
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // The field is cleared only when the destroyed activity is the current one.
                // Another activity that started in the meantime stays.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    /**
     * Creates each module once, by class name, and registers it in each role it implements.
     */
    private void startModules(List<MRGSModuleParams> moduleParams) {
        // Keyed by params class, so of two params of the same class only the later one's copy is
        // kept. Each module gets the whole map to find its own params.
        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> paramsMap = new HashMap<>();
        for (MRGSModuleParams moduleParam : moduleParams) {
            paramsMap.put(moduleParam.getClass(), moduleParam.copy());
        }
        // HashMap keys have no fixed order, so the order in which modules start is not defined.
        for (Class<? extends MRGSModuleParams> type : paramsMap.keySet()) {
            String moduleClass = MODULES.get(type.getName());
            if (moduleClass == null || modules.containsKey(moduleClass)) {
                continue;
            }
            // createInstance wraps null when the class is missing or cannot be built. The
            // instanceof check below then rejects it with an error log.
            Object instance = MRGSReflection.createInstance(moduleClass).getInstance();
            if (!(instance instanceof MRGSLifecycleModule)) {
                MRGSLog.error("MRGService couldn't create the module " + moduleClass);
                continue;
            }
            MRGSLifecycleModule module = (MRGSLifecycleModule) instance;
            // A module whose init returns false is dropped and not stored, so a later start will
            // try it again. It receives an empty JSON map.
            if (!module.init(this, params, paramsMap, new HashMap<>())) {
                continue;
            }
            modules.put(moduleClass, module);
            // One module can fill several roles. Each interface it implements registers it in the
            // matching place.
            if (module instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                MRGSRemoteConfig.getInstance().addListener((MRGSRemoteConfig.OnUpdateConfigListener) module);
            }
            if (module instanceof OnIntegrationInterceptor) {
                MRGSIntegrationCheck.getInstance().addInterceptor((OnIntegrationInterceptor) module);
            }
            if (module instanceof MobTrackingBridge) {
                trackingBridges.add((MobTrackingBridge) module);
            }
            MRGSLog.d("MRGService started " + module.getName() + " " + module.getVersionString());
        }
    }

    List<MobTrackingBridge> getTrackingBridges() {
        return trackingBridges;
    }

    MRGServiceParams getParams() {
        return params;
    }

    public Context getContext() {
        return context;
    }

    public void onActivityResultInternal(@Nullable Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        // CopyOnWriteArrayList lets a listener unregister itself during this loop without a
        // ConcurrentModificationException.
        for (OnActivityResultListener listener : resultListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void registerResultListener(OnActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void unregisterResultListener(OnActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    /**
     * Queues one request with the cookies.
     */
    public void mmCookieSendInternal(String[] cookie) {
        MRGSMap cookies = new MRGSMap();
        // Each cookie is keyed by its index: cookies {"a","b"} become {"0":"a","1":"b"}. An empty
        // array still queues a request with an empty map.
        for (int i = 0; i < cookie.length; i++) {
            cookies.put(String.valueOf(i), cookie[i]);
        }
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "mmCookie"));
        request.put("POST", new MRGSMap("cookies", cookies));
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * Queues the params' utm source once, and keeps that it was checked.
     */
    public synchronized boolean checkReferrer() {
        // The guard is this in-memory field, so only the first call in a process queues the
        // request. The stored user default does not stop it.
        if (!referrerChecked) {
            referrerChecked = true;
            // Before start, params is null. Then, and when no utm source was given, the request
            // sends an empty referrer.
            String utmSource = params != null ? params.getUtmSource() : null;
            MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "referrer"));
            request.put("POST", new MRGSMap("referrer", utmSource == null ? "" : utmSource));
            MRGSTransferManager.addToSendingBuffer(request);
            MRGS.setUserDefaults("MRGSIsRefferChecked", true);
        }
        // The result is true whether or not this call queued anything.
        return true;
    }

    /**
     * AppsFlyer's module is not in this build, so there is no AppsFlyer id.
     */
    public String getAppsFlyerId() {
        return null;
    }

    public MRGSHost getHost() {
        // A new MRGSHost is built on each call, so a host set through setHost applies from the
        // next request. A null host falls back to MRGSHost's default.
        return new MRGSHost(HostProvider.getInstance().getHost());
    }

    /**
     * Sends one request with only a GET part to the API address and answers the server's JSON
     * answer, or null where the request fails.
     */
    MRGSMap request(String action) {
        // The GET part is the action and the app id. The same formatted string is both hashed and
        // put in the URL, so the two always match.
        MRGSMap get = new MRGSMap("action", action).addObject("appId", MRGSApplicationImpl.getInstance().getAppId());
        String getString = MRGS.formatForHTTP(get, null);
        String hash = MRGSTransferManager.getHash(action, getString, "");
        // getAPI uses plain http unless the host was set with its own scheme.
        MRGSRestClient client = new MRGSRestClient(getHost().getAPI() + "?" + getString + "&hash=" + hash,
                NoSslTrustingFactory.provide(), HostProvider.getInstance());
        // An empty POST parameter is added, and the request is sent as POST.
        client.AddParam("POST", "");
        try {
            client.Execute(MRGSRestClient.RequestMethod.POST);
        } catch (IOException e) {
            MRGSLog.error("MRGService request " + action + " failed", e);
            return null;
        }
        // Any answer other than 200 counts as a failure, the same as an IOException, and the
        // server time is left unchanged.
        if (client.getResponseCode() != 200) {
            return null;
        }
        MRGSMap answer = MRGSJson.mapWithString(client.getResponse());
        // Every successful answer updates the server time before it is returned.
        onServerAnswer(answer);
        return answer;
    }

    private void onServerAnswer(MRGSMap answer) {
        Object time = answer != null ? answer.get("serverTime") : null;
        // The time is kept only where the answer holds a number. intValue drops any fraction, so
        // 12345.9 is stored as 12345.
        if (time instanceof Number) {
            serverTime = ((Number) time).intValue();
        }
    }

    /**
     * Receives the transfer manager's results for every queued request. It is passed to
     * MRGSTransferManager.run in start.
     */
    private final class TransferDelegate implements MRGSTransferManager.MRGSTransferManagerDelegate {
        @Override
        public void uploadFinished(String data, MRGSMap params) {
            MRGSMap answer = MRGSJson.mapWithString(data);
            onServerAnswer(answer);
            if (MRGSIntegrationCheck.isCheckRequest(params)) {
                // The integration check always gets a map, an empty one when the answer could not
                // be parsed.
                MRGSIntegrationCheck.getInstance().onResponse(answer != null ? answer : new MRGSMap());
            }
            // The delegate is read once into a local, so a start that changes it while this runs
            // cannot swap it between the check and the call.
            MRGSServerData.MRGSServerDataDelegate delegate = serverDataDelegate;
            if (delegate != null && answer != null && params != null
                    && DEVICE_ACTION.equals(params.getFromPath("GET", "action"))) {
                // The delegate is called on the UI thread, whatever thread the upload finished on.
                MRGSThreadUtil.invokeInUiThread(() -> delegate.loadServerDataDidFinished(answer));
            }
        }

        @Override
        public void uploadFailed(MRGSMap item, String errorString, MRGSMap params) {
            // Failures are only logged. The integration check and the delegate are not told.
            MRGSLog.d("MRGService upload failed: " + errorString);
        }
    }

    @Nullable
    @Override
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public boolean isDebuggable() {
        // This is false until start has stored params. The same holds for isTestDevice and
        // isCrashReportEnabled.
        return params != null && params.isDebuggable();
    }

    @Override
    public void setHost(@Nullable String host) {
        HostProvider.getInstance().setHost(host);
    }

    /**
     * The server's time from its last answer.
     */
    @Override
    public int getServerTime() {
        // This is 0 until an answer that carries a numeric serverTime has arrived.
        return serverTime;
    }

    @Override
    public void checkIntegration() {
        MRGSIntegrationCheck.getInstance().check(null);
    }

    @Override
    public void checkIntegration(@NonNull Consumer<MRGSIntegrationCheckResult> callback) {
        MRGSIntegrationCheck.getInstance().check(callback);
    }

    @Override
    public boolean isAppActive() {
        return appActive;
    }

    @Override
    public boolean isTestDevice() {
        return params != null && params.isTestDevice();
    }

    @Override
    public boolean isCrashReportEnabled() {
        return params != null && params.isCrashReportEnabled();
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }
}
