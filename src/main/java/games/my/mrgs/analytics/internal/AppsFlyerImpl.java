/*
 * Wraps the AppsFlyer SDK singleton for MRGS analytics. `init` configures the SDK from the params:
 * customer user id, deep linking, logging, and an optional timer that waits for TCF consent.
 * `start` then launches tracking once, but only after consent arrives or that timer expires.
 * Events go through `sendEvent`, which caches them while a customer user id is awaited and
 * otherwise adds device and user ids before logging them. Conversion and attribution callbacks are
 * cached as JSON strings and replayed to a listener that is set later. Cumulative session time
 * milestones are each reported once, using a stored last-reported value.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class AppsFlyerImpl extends MRGSAppsFlyer implements DeepLinkListener {

	/**
	 * Thresholds are in seconds, matching the session time that `trackTotalSession` divides by 60
	 * for its log: 600, 1800, 3600, 5400 and 10800.
	 */
	private static final long TEN_MINUTES = TimeUnit.MINUTES.toSeconds(10);
	private static final long THIRTY_MINUTES = TimeUnit.MINUTES.toSeconds(30);
	private static final long ONE_HOURS = TimeUnit.HOURS.toSeconds(1);
	private static final long NINETY_MINUTES = TimeUnit.MINUTES.toSeconds(90);
	private static final long THREE_HOURS = TimeUnit.HOURS.toSeconds(3);
	private static final String EVENT_SESSIONS_TOTAL_TIME_10_MIN = "mrgs_cumulative_session_time_10min";
	private static final String EVENT_SESSIONS_TOTAL_TIME_30_MIN = "mrgs_cumulative_session_time_30min";
	private static final String EVENT_SESSIONS_TOTAL_TIME_60_MIN = "mrgs_cumulative_session_time_60min";
	private static final String EVENT_SESSIONS_TOTAL_TIME_90_MIN= "mrgs_cumulative_session_time_90min";
	private static final String EVENT_SESSIONS_TOTAL_TIME_180_MIN = "mrgs_cumulative_session_time_180min";
	private static final String EVENT_DMA = "mrgs_dma_start";
	/**
	 * User-defaults key holding the stored total session time, read only to decide whether
	 * session-time reporting is switched on.
	 */
	private static final String allSessionKey = "allSessionKey";

	private static final String PREFS_FILE_NAME = "mrgservice.comon.analytics_shared_preferences";
	private static final String LAST_REPORTED_TOTAL_SESSION_TIME_KEY = "mrgs.analytics.last_reported_total_session_time";
	/**
	 * Flag stored in the separate prefs file; it defaults to false, so milestones are reported
	 * only if `checkSendSessionTimeEnabled` once set it.
	 */
	private static final String ENABLE_SEND_SESSION_TIME_KEY = "allow_send_session_time_to_user";
	private static final String APPSFLYER_HOST = "appsflyersdk.com";

	private MRGSAppsFlyerParams appsFlyerParams;
	private Context context = null;
	/**
	 * `init` reads this value only once, so `setCollectOaid` must be called before `init` to have
	 * any effect.
	 */
	private boolean needCollectOaid = false;

	/**
	 * These fields keep the latest result of each SDK callback, so that
	 * `sendConvertionDataIfNeeded` can replay it to a listener registered after the callback
	 * fired.
	 */
	private Optional<String> conversionData = Optional.empty();
	private Optional<String> appOpenAttribution = Optional.empty();
	private Optional<String> conversionDataError = Optional.empty();
	private Optional<String> appOpenAttributionError = Optional.empty();
	private Optional<MRGSAppsFlyerConversionListener> conversionListener = Optional.empty();

	/**
	 * Non-null while waiting for TCF consent, and `start` does nothing during that time. A consent
	 * call or the timer expiry clears it and starts the SDK.
	 */
	private volatile Runnable runningTCFTimer = null;
	/**
	 * Set by `setCustomerUserId` when the SDK is not yet started; `startAppsflyer` runs it once
	 * and clears it.
	 */
	private volatile Consumer<Context> pendingLogSession = null;
	/**
	 * Set only when the TCF timer fires, so the DMA event can tell a timeout apart from real
	 * consent.
	 */
	private volatile boolean startedByTimerEnd = false;
	/**
	 * While true, `sendEvent` caches events in `missedEvents` instead of logging them; the
	 * customer-id consumer clears it.
	 */
	private volatile boolean isStillWaitForCustomerUserId = false;
	/**
	 * Set when consent arrives and no TCF data was cached, so the DMA event is sent once the SDK
	 * starts.
	 */
	private volatile boolean needToSendTCFAnalyticsAfterStart = false;

	/**
	 * The TCF timer is posted here, so its expiry runs on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * `compareAndSet` on this guard makes `AppsFlyerLib.start` run at most once, even though
	 * `start`, consent callbacks and the timer can all trigger it.
	 */
	private final AtomicBoolean isAppsflyerStarted = new AtomicBoolean(false);
	/**
	 * Synchronized because `sendEvent` adds to it while `resendMissedEvents` copies and clears it
	 * on a background thread.
	 */
	private final List<Pair<String, Map<String, Object>>> missedEvents = Collections.synchronizedList(new ArrayList<>());
	private final AppsFlyerKt kt = new AppsFlyerKt();

	/**
	 * Captured by `onDeepLinking` when this class is itself subscribed. It is handed to the next
	 * listener passed to `setDeepLinkListener`, then dropped.
	 */
	private DeepLinkResult ownDeepLinkResult;
	/**
	 * Passed to `AppsFlyerLib.init`. Each callback first caches its result and then forwards it
	 * only if a listener exists and the cached value is present.
	 */
	private final AppsFlyerConversionListener conversionListenerProxy = new AppsFlyerConversionListener() {
		@Override
		public void onConversionDataSuccess(Map<String, Object> conversionDataMap) {
			MRGSMap conversionData = new MRGSMap();
			conversionData.putAll(conversionDataMap);
			// If `asJsonString` yields null the Optional is empty, and the forwarding check below
			// skips the listener.
			AppsFlyerImpl.this.conversionData = Optional.ofNullable(conversionData.asJsonString());

			if (conversionListener.isPresent() && AppsFlyerImpl.this.conversionData.isPresent()) {
				MRGSAppsFlyerConversionListener listener = conversionListener.get();
				listener.onConversionDataSuccess(AppsFlyerImpl.this.conversionData.get());
			}
		}

		@Override
		public void onConversionDataFail(String error) {
			conversionDataError = Optional.ofNullable(error);

			if (conversionListener.isPresent() && AppsFlyerImpl.this.conversionDataError.isPresent()) {
				MRGSAppsFlyerConversionListener listener = conversionListener.get();
				listener.onConversionDataFail(AppsFlyerImpl.this.conversionDataError.get());
			}
		}

		@Override
		public void onAppOpenAttribution(Map<String, String> attributionDataMap) {
			MRGSMap attributionData = new MRGSMap();
			attributionData.putAll(attributionDataMap);
			AppsFlyerImpl.this.appOpenAttribution = Optional.ofNullable(attributionData.asJsonString());

			if (conversionListener.isPresent() && AppsFlyerImpl.this.appOpenAttribution.isPresent()) {
				MRGSAppsFlyerConversionListener listener = conversionListener.get();
				listener.onAppOpenAttribution(AppsFlyerImpl.this.appOpenAttribution.get());
			}
		}

		@Override
		public void onAttributionFailure(String error) {
			appOpenAttributionError = Optional.ofNullable(error);

			if (conversionListener.isPresent() && AppsFlyerImpl.this.appOpenAttributionError.isPresent()) {
				MRGSAppsFlyerConversionListener listener = conversionListener.get();
				listener.onAttributionFailure(AppsFlyerImpl.this.appOpenAttributionError.get());
			}
		}
	};

	private final Storage storage;

	AppsFlyerImpl() {
		this.storage = new Storage(MRGService.getAppContext());
	}

	/**
	 * Lets the caller supply the storage that holds the TCF type and consent, instead of building
	 * one from the app context.
	 */
	AppsFlyerImpl(Storage storage) {
		this.storage = storage;
	}

	void init(Context context, MRGSAppsFlyerParams params, boolean anonymize) {
		this.context = context;
		this.appsFlyerParams = params;

		debug("init");
		// Points the SDK at the host constant with an empty prefix. This happens before `init`, so
		// the setting is in place before the SDK is initialised.
		AppsFlyerLib.getInstance().setHost("", APPSFLYER_HOST);

		String devKey = params.getDevKey();
		// Runs before the SDK is touched; it only switches reporting on when neither a total nor a
		// reported session time has been stored yet.
		checkSendSessionTimeEnabled();

		// Anonymisation is applied before SDK init and start, so it affects data from the first
		// session on.
		AppsFlyerLib.getInstance().anonymizeUser(anonymize);

		AppsFlyerLib.getInstance().init(devKey, conversionListenerProxy, context.getApplicationContext());

		MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class).initialized();

		if (params.isDebuggable()) {
			AppsFlyerLib.getInstance().setDebugLog(true);
			AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.DEBUG);
		}

		AppsFlyerLib.getInstance().setCollectOaid(needCollectOaid);

		String url = params.getAppInviteOneLink();
		if (MRGSStringUtils.isNotEmpty(url)) {
			MRGSLog.d("MRGSAppsFlyer setAppInviteOneLink: " + url);
			AppsFlyerLib.getInstance().setAppInviteOneLink(url);
		}

		// There are three outcomes. With the device id as user id, the OpenUDID is set
		// asynchronously. Otherwise a known MRGS user id is set at once. With no user id and
		// waiting enabled, the SDK waits and `sendEvent` starts caching.
		if (isMRGSUserIdEnabled) {
			if (!params.shouldUseDeviceIdAsUserId()) {
				String userId = MRGSUsers.getInstance().getCurrentUserId();

				if (userId != null) {
					AppsFlyerLib.getInstance().setCustomerUserId(userId);
				} else if (params.getWaitForCustomerUserIdEnabled()){
					MRGSLog.d("MRGSAppsFlyer wait customer user Id enabled");
					isStillWaitForCustomerUserId = true;
					AppsFlyerLib.getInstance().waitForCustomerUserId(true);
				}
			} else {
				MRGSDevice.getInstance().getOpenUDID(deviceID -> {
					AppsFlyerLib.getInstance().setCustomerUserId(deviceID);
					MRGSLog.d("MRGSAppsFlyer.init setCustomerUserId: " + deviceID);
				});
			}
		}

		// Subscribing this class routes results into `onDeepLinking`, which stores them in
		// `ownDeepLinkResult` for a later listener.
		if (params.isUnifiedDeepLinkingEnabled()) {
			setDeepLinkListener(this);
		}

		// The delay is in seconds. If consent is already cached, no timer runs and `start`
		// proceeds immediately.
		if (params.getWaitForTCF() > 0 && !storage.hasTctCache()) {
			startTCFTimer(params.getWaitForTCF());
		}

		kt.initialize(context, params);
	}

    boolean isEnable() {
        // True only after `init` has stored the params, and every public operation checks it
        // first.
        return appsFlyerParams != null;
    }

	private void debug(String message) {
		if (appsFlyerParams != null && appsFlyerParams.isDebuggable()) {
			Log.d(TAG, message);
		}
	}

	boolean isForwardMetricsEnabled() {
		return appsFlyerParams != null && appsFlyerParams.isForwardMetricsEnabled();
	}

	boolean isForwardPaymentsEnabled() {
		return appsFlyerParams != null && appsFlyerParams.isForwardPaymentsEnabled();
	}

	/**
	 * While the TCF timer runs this call is ignored; the consent callbacks or the timer expiry
	 * start the SDK later using the stored context.
	 */
	void start(Activity activity)
	{
		if (isEnable() && runningTCFTimer == null) {
			startAppsflyer(activity);
		}
	}

	/**
	 * Applies cached consent first so the SDK starts with it, then starts the SDK, then runs the
	 * deferred session log, and sends DMA analytics last.
	 */
	private void startAppsflyer(Context context)
	{
		if (isEnable() && isAppsflyerStarted.compareAndSet(false, true)) {
			if (appsFlyerParams.getWaitForTCF() > 0) {
				setConsentFromCacheIfExist();
			}

			// Consent callbacks pass the context from `init`, so the current activity is preferred
			// when one is available.
			if (!(context instanceof Activity)) {
				Activity activity = MRGService.getInstance().getCurrentActivity();
				if (activity != null) {
					context = activity;
				}
			}

			MRGSLog.d(TAG + " AppsFlyer is started: " + context);
			AppsFlyerLib.getInstance().start(context);
			MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class).start();

			// Reads the volatile field once and clears it before running the consumer, so the
			// deferred session is logged only once.
			Consumer<Context> consumer = AppsFlyerImpl.this.pendingLogSession;
			if (consumer != null) {
				AppsFlyerImpl.this.pendingLogSession = null;
				consumer.accept(context);
			}

			if (needToSendTCFAnalyticsAfterStart) {
				sendTCFAnalytics();
			}
		}
	}

	@Override
	public String getAppsFlyerId() {
		if (isEnable()) {
			String afId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
			// A null UID from the SDK becomes an empty string, so callers never receive null.
			return afId == null ? "" : afId;
		} else {
			MRGSLog.d("MRGSAppsFlyer cannot get AppsFlyerID cause: MRGSAppsFlyer is disabled by config");
			return "";
		}
	}

	@Override
	public String getCustomerUserId() {
		String customerUserId;
		if (isEnable()) {
			// Reads the value the SDK stores under "AppUserId". When the SDK is disabled or the
			// value is unset, the result falls back to an empty string.
			customerUserId = AppsFlyerProperties.getInstance().getString("AppUserId");
		} else {
			MRGSLog.d("MRGSAppsFlyer cannot getCustomerUserId: MRGSAppsFlyer is disabled by config");
			customerUserId = null;
		}

		if (customerUserId == null) {
			customerUserId = "";
		}

		return customerUserId;
	}

	@Override
	public void setConversionListener(MRGSAppsFlyerConversionListener listener) {
		conversionListener = Optional.of(listener);
		// Replays any cached callback results immediately, so a listener set after attribution
		// arrived still receives them.
		sendConvertionDataIfNeeded(listener);
	}

	/**
	 * Delivers each cached value independently, so a listener can get both a success and a failure
	 * if both were recorded.
	 */
	private void sendConvertionDataIfNeeded(MRGSAppsFlyerConversionListener listener) {
		if (listener != null) {
			if (conversionData.isPresent()) {
				listener.onConversionDataSuccess(conversionData.get());
			}

			if (conversionDataError.isPresent()) {
				listener.onConversionDataFail(conversionDataError.get());
			}

			if (appOpenAttribution.isPresent()) {
				listener.onAppOpenAttribution(appOpenAttribution.get());
			}

			if (appOpenAttributionError.isPresent()) {
				listener.onAttributionFailure(appOpenAttributionError.get());
			}
		}
	}
	/**
	 * Builds the `af_purchase` payload, then sets the SDK currency code, and routes the event
	 * through `sendEvent`, so caching and enrichment apply as for any event.
	 */
	void sendPurchase(String skuDetails, String purchaseToken, String currencyType, int quantity, double price) {
		if (isEnable()) {
			debug("sendPurchase: " + price + " " + currencyType);
			Map<String, Object> purchaseEvent = new TreeMap<>();
			purchaseEvent.put("af_content_id", skuDetails);
			purchaseEvent.put("af_order_id", purchaseToken);
			purchaseEvent.put("af_currency", currencyType);
			purchaseEvent.put("af_quantity", quantity);
			purchaseEvent.put("af_revenue", price);
			AppsFlyerLib.getInstance().setCurrencyCode(currencyType);
			sendEvent("af_purchase", purchaseEvent);
		}
	}

	@Override
	public void sendEvent(String name, String data) {
		if (isEnable()) {
			// The JSON string is parsed into a map and handled by the map overload.
			Map<String, Object> dataMap = MRGSJson.mapWithString(data);
			sendEvent(name, dataMap);
		}
	}

	@Override
	public void sendEvent(String name, Map map) {
		if (!isEnable()) {
			debug("sendEvent skipped, cause: AF isn't initialized yet - " + name + " = " + map);
			return;
		}

		// The original name and map are stored, and `resendMissedEvents` later replays them
		// through `sendEvent`.
		if (isStillWaitForCustomerUserId) {
			MRGSLog.d(TAG + "#sendEvent postponed, cause waitForCustomerUserId mode is active.");
			MRGSLog.d(TAG + "#sendEvent cache event - " + name + " = " + map);
			missedEvents.add(new Pair<>(name, map));

		} else {
			debug("sendEvent " + name + " = " + map);
			sendEnrichedEvent(name, map);
		}
	}

	/**
	 * Replays cached events on a background thread. It iterates over a copy so that concurrent
	 * additions do not disturb the loop. The wait flag is cleared first, so the replayed events go
	 * straight to `sendEnrichedEvent`.
	 */
	private void resendMissedEvents() {
		if (missedEvents.isEmpty()) {
			MRGSLog.d(TAG + "#resendMissedEvents skipped, cause: no missed events.");
		} else {
			MRGSThreadUtil.invokeInBackground(() -> {
				MRGSLog.d(TAG + "#resendMissedEvents, missed events (count): " + missedEvents.size());

				for (Pair<String, Map<String, Object>> eventData : new ArrayList<>(missedEvents)) {
					sendEvent(eventData.first, eventData.second);
				}

				missedEvents.clear();
			});
		}
	}

	@Override
	public void setDeepLinkListener(DeepLinkListener listener) {
		// After subscribing, any deep link result captured earlier by this class is delivered once
		// to the new listener and then cleared.
		AppsFlyerLib.getInstance().subscribeForDeepLink(listener);
		if (ownDeepLinkResult != null) {
			listener.onDeepLinking(ownDeepLinkResult);
			ownDeepLinkResult = null;
		}
	}

	/**
	 * Copies the map so the caller's map is never changed, and a null map becomes an empty one. It
	 * adds the sender, the device OpenUDID and any non-empty MRGS user id, then logs the event
	 * once the OpenUDID callback runs.
	 */
	private void sendEnrichedEvent(String name, Map<String, Object> eventValue) {
		MRGSDevice.getInstance().getOpenUDID(deviceOpenUDID -> {
			Map<String, Object> enrichedEventValue = eventValue != null ? new HashMap<>(eventValue) : new HashMap<>();
			enrichedEventValue.put("sender", "client");
			enrichedEventValue.put("mrgs_device_id", deviceOpenUDID);
			String userId = MRGSUsers.getInstance().getCurrentUserId();
			if(MRGSStringUtils.isNotEmpty(userId)){
				enrichedEventValue.put("mrgs_user_id", userId);
			}

			AppsFlyerLib.getInstance().logEvent(context, name, enrichedEventValue);
		});
	}

	/**
	 * Sets the AppsFlyer customer user id. While waiting for a customer user id, the session
	 * is logged with it (now or once AppsFlyer is started) and cached events are resent.
	 */
	public void setCustomerUserId(final String userID) {
		MRGSLog.function();

		// `appsFlyerParams` is read here without a null check, so when the flag is on, `init` must
		// have run before this method is called.
		if (isMRGSUserIdEnabled && !appsFlyerParams.shouldUseDeviceIdAsUserId()) {
			if (!isStillWaitForCustomerUserId) {
				MRGSLog.d(TAG + "#setCustomerUserId: " + userID);
				AppsFlyerLib.getInstance().setCustomerUserId(userID);
			} else {
				// The wait flag is cleared before logging the session and resending, so the resent
				// events are logged instead of being cached again.
				Consumer<Context> consumer = context -> {
					isStillWaitForCustomerUserId = false;
					MRGSLog.d(TAG + "#setCustomerIdAndLogSession: " + userID);
					AppsFlyerLib.getInstance().setCustomerIdAndLogSession(userID, context);
					resendMissedEvents();
				};

				// If the SDK is already running, the session is logged now with the app context.
				// Otherwise the consumer waits for `startAppsflyer`, which passes its own context.
				if (isAppsflyerStarted.get()) {
					consumer.accept(MRGService.getAppContext());
				} else {
					MRGSLog.d(TAG + "#setCustomerIdAndLogSession - 'postponed' and will be called later");
					pendingLogSession = consumer;
				}
			}
		}
	}

	/**
	 * Set true to collect OAID.
	 */
	void setCollectOaid(boolean value){
		needCollectOaid = value;
	}

	private void checkSendSessionTimeEnabled() {
		// Both values are zero only when no session time has been stored or reported; any later
		// run leaves the flag as it was.
		if (loadTotalSessionTime() == 0
				&& getLastReportedTime() == 0) {
			setSendSessionTimeEnabled();
		}
	}

	/**
	 * Example: total 2400 s with 900 s last reported. The 10-minute check fails because 900 ≥ 600.
	 * The 30-minute check sends its event because 2400 ≥ 1800 and 900 < 1800. The 60-minute check
	 * fails because 2400 < 3600. Then 2400 is stored, so each milestone is sent once.
	 */
	void trackTotalSession() {
		if (!isEnable()) {
			MRGSLog.d("MRGSAppsFlyer track total session skipped, case: MRGSAnalytics wasn't initialised.");
			return;
		}

		if (!isSendSessionTimeEnabled()) {
			MRGSLog.d("MRGSAppsFlyer sending session time is disabled.");
			return;
		}

		// The cast requires the application instance to be `MRGSApplicationImpl`, which provides
		// the total session time.
		MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
		long time = application.getTotalSessionTime();
		MRGSLog.d(String.format(Locale.ENGLISH, "Received cumulative session time AppsFlyer - %d min. Last reported - %d min.", time / 60, getLastReportedTime() / 60));
		if (time >= TEN_MINUTES && getLastReportedTime() < TEN_MINUTES) {
			// The `(Map) null` cast selects the map overload, and `sendEnrichedEvent` turns the
			// null map into an empty payload.
			sendEvent(EVENT_SESSIONS_TOTAL_TIME_10_MIN, (Map) null);
		}
		if (time >= THIRTY_MINUTES && getLastReportedTime() < THIRTY_MINUTES) {
			sendEvent(EVENT_SESSIONS_TOTAL_TIME_30_MIN, (Map) null);
		}
		if (time >= ONE_HOURS && getLastReportedTime() < ONE_HOURS) {
			sendEvent(EVENT_SESSIONS_TOTAL_TIME_60_MIN, (Map) null);
		}
		if (time >= NINETY_MINUTES && getLastReportedTime() < NINETY_MINUTES) {
			sendEvent(EVENT_SESSIONS_TOTAL_TIME_90_MIN, (Map) null);
		}
		if (time >= THREE_HOURS && getLastReportedTime() < THREE_HOURS) {
			sendEvent(EVENT_SESSIONS_TOTAL_TIME_180_MIN, (Map) null);
		}
		setLastReportedTime(time);
	}

	@SuppressWarnings("WeakerAccess")
	private long loadTotalSessionTime() {
		return MRGS.getUserDefaults(allSessionKey, 0);
	}

	private long getLastReportedTime() {
		return MRGS.getUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, 0L);
	}

	private void setLastReportedTime(long value) {
		MRGS.setUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, value);
	}

	private void setSendSessionTimeEnabled() {
		MRGSSharedPreferences prefs = MRGSSharedPreferences.newInstance(PREFS_FILE_NAME);
		prefs.edit().putBoolean(ENABLE_SEND_SESSION_TIME_KEY, true).apply();
	}

	private boolean isSendSessionTimeEnabled() {
		MRGSSharedPreferences prefs = MRGSSharedPreferences.newInstance(PREFS_FILE_NAME);
		return prefs.getBoolean(ENABLE_SEND_SESSION_TIME_KEY, false);
	}

	@Override
	public void onDeepLinking(DeepLinkResult deepLinkResult) {
		// The result is only stored here; it reaches a listener when `setDeepLinkListener` is next
		// called.
		ownDeepLinkResult = deepLinkResult;
		MRGSLog.vp("DeepLink set own result");
	}

	/**
	 * Records automatic TCF consent even before `init`; `startAppsflyer` later applies it from
	 * storage when `waitForTCF` is positive. If the timer is waiting, it is cancelled and the SDK
	 * starts at once.
	 */
	@Override
	public void onCMPConsentCollectionFinished() {
		MRGSLog.d(TAG + " Setting automatic TCF");

		if (!storage.hasTctCache()) {
			needToSendTCFAnalyticsAfterStart = true;
		}

		storage.write(TCFType.AUTOMATIC);

		if (!isEnable()) {
			MRGSLog.d(TAG + " MRGSAnalytics wasn't initialized yet.");
			return;
		}

		if (runningTCFTimer != null) {
			MRGSLog.d(TAG + " Start AppsFlyer from automatic TCF");
			stopTCFTimer();
			startAppsflyer(context);
		}
	}

	@Override
	public void setConsentData(AppsFlyerConsent consent) {
		Preconditions.checkNotNull(consent, "AppsFlyerConsent cannot be null.");
		MRGSLog.d(TAG + " consent was set: " + consent);

		// The DMA event is flagged only for the first consent, meaning when nothing was cached
		// beforehand.
		if (!storage.hasTctCache()) {
			needToSendTCFAnalyticsAfterStart = true;
		}

		storage.write(TCFType.MANUAL, consent);

		if (!isEnable()) {
			MRGSLog.d(TAG + " MRGSAnalytics wasn't initialized yet.");
			return;
		}

		// If no timer is waiting, either because the SDK has started or no wait was configured,
		// the consent is only stored.
		if (runningTCFTimer != null) {
			MRGSLog.d(TAG + "Start apps flyer from set consent");
			stopTCFTimer();
			startAppsflyer(context);
		}
	}

	/**
	 * A manual type with no stored consent falls back to a non-GDPR consent, and with no stored
	 * type nothing is applied.
	 */
	private void setConsentFromCacheIfExist() {
		TCFType type = storage.readTCFType();

		if (type == null) {
			return;
		}

		if (type == TCFType.AUTOMATIC) {
			MRGSLog.d(TAG + " Set automatic TCF consent from cache");
			AppsFlyerLib.getInstance().enableTCFDataCollection(true);
		} else if (type == TCFType.MANUAL) {
			AppsFlyerConsent consent = storage.readConsent();

			if (consent == null) {
				MRGSLog.d(TAG + " Cached consent is null, set consent as nonGDPR");
				consent = AppsFlyerConsent.forNonGDPRUser();
			}

			MRGSLog.d(TAG + " Set manual TCF consent: " + consent);
			AppsFlyerLib.getInstance().setConsentData(consent);
		}
	}

	private void startTCFTimer(long delay) {
		MRGSLog.d(TAG + " TCF timer started");
		stopTCFTimer();

		// The runnable is stored before posting. When it fires, `setConsentData` still sees it as
		// running, so the consent call stops the timer and starts the SDK. `startedByTimerEnd` is
		// set first so that the DMA event reports the timeout.
		Runnable timer = runningTCFTimer = () -> {
			MRGSLog.d(TAG + " TCF timer ended");
			startedByTimerEnd = true;
			setConsentData(AppsFlyerConsent.forGDPRUser(false, false));
		};

		// The delay is converted from seconds: a `waitForTCF` of 5 posts after 5000 ms.
		handler.postDelayed(timer, delay * 1000);
	}

	private void stopTCFTimer() {
		// Copying the volatile field means the same runnable is checked and removed even if
		// another thread changes the field.
		Runnable timer = runningTCFTimer;
		if (timer != null) {
			handler.removeCallbacks(timer);
			runningTCFTimer = null;
			MRGSLog.d(TAG + " TCF timer stopped");
		}
	}

	/**
	 * Runs only with a positive TCF wait and a stored TCF type. The payload holds the TCF string
	 * for automatic consent, or the three consent flags for manual consent, with null Booleans
	 * counted as false.
	 */
	private void sendTCFAnalytics() {
		if (appsFlyerParams.getWaitForTCF() > 0) {
			TCFType type = storage.readTCFType();

			if (type == null) {
				return;
			}

			Map<String, Object> params = new HashMap<>();
			if (startedByTimerEnd) {
				params.put("startedByTimer", "true");
				params.put("waitForTCF", appsFlyerParams.getWaitForTCF());
			}

			if (type == TCFType.AUTOMATIC) {
				params.put("tcfString", MRGS.getTCFString(context));
			} else if (type == TCFType.MANUAL) {
				AppsFlyerConsent consent = storage.readConsent();

				if (consent == null) {
					consent = AppsFlyerConsent.forNonGDPRUser();
				}

				Boolean hasConsentData = consent.getHasConsentForDataUsage();
				Boolean hasConsentDataAds = consent.getHasConsentForAdsPersonalization();

				params.put("isUserSubjectToGDPR", consent.isUserSubjectToGDPR());
				params.put("dataUsage", hasConsentData != null && hasConsentData);
				params.put("adsPersonalization", hasConsentDataAds != null && hasConsentDataAds);
			}

			Tracker.getInstance().trackEvent(EVENT_DMA, params);
			// The event goes both to the MRGS tracker and through `sendEvent`, so the AppsFlyer
			// copy can be cached while a customer user id is awaited.
			sendEvent(EVENT_DMA, params);
		}
	}
}
