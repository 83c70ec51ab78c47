/*
 * Buffers tracking events per endpoint and sends them in batches through TransferManager's service
 * API. Public track methods check their input on the caller's thread, then build a JSONObject and
 * pass it to EventEnrichment.enrich, whose callback calls recordEvent. recordEvent drops oversized
 * events and appends the rest under the events lock. It then flushes when the endpoint's list
 * holds 20 events or 60 seconds have passed since the last flush. flush runs only after the SDK
 * service is initialized; it splits each list by byte size before sending and then clears it.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSAppsflyerMetricsDispatcher;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to collect all need tracking data:
 * - events
 * - user profile
 * Maximum event size sending at once for recording: 128kb
 * Then until overflowed that size or 20 events or timeout (1 min.) batch will be sending
 *
 */
public final class Tracker {

  private static final String TAG = "MRGSTracker";

  //endpoints
  private static final String PARAM_ENDPOINT_NAME = "mrgs_endpoint";
  /**
   * Added as a field only for events that fall through to the default endpoint, so the server-side
   * record keeps the caller's event name.
   */
  private static final String PARAM_EVENT_NAME = "eventName";

  /**
   * Events with this name carry their endpoint inside their params under mrgs_endpoint, rather
   * than taking it from endpointsMap.
   */
  private static final String CUSTOM_EVENT_NAME = "mrgs_custom_endpoint";
  private static final String DEFAULT_EVENT_ENDPOINT = "event/custom/";

  public static final String AD_REVENUE_EVENT_NAME = "mrgs_ad_revenue_event";
  public static final String AD_LOADED_EVENT_NAME = "mrgs_ad_loaded_revenue_event";
  private static final String REC_SYS_EVENT_NAME = "mrgs_recsys_event";
  private static final String AF_DMA_EVENT = "mrgs_dma_start";

  // limitation params
  private static final int MAX_TIME_TO_SENDING = (int)TimeUnit.MINUTES.toSeconds(1);
  /**
   * 131072 minus 2, which is 131070 bytes. This is both the limit above which a single event is
   * rejected in canSendEvent and the size that sendSafety splits batches to.
   */
  private static final int MAX_EVENTS_BODY_BYTES_SIZE = 1024 * 128 - 2;
  private static final int MAX_SIZE_TO_SENDING = 20;

  /**
   * Keyed by the result of TrackerUtils.fixEndpoint. After a flush the lists are cleared but never
   * removed, so each endpoint used once keeps an entry.
   */
  private final Map<String, List<JSONObject>> events = new HashMap<>();
  /**
   * Filled only in the constructor and only read afterwards, by getEndpoint. Several event names
   * share event/stat/ and so are batched together.
   */
  private final Map<String, String> endpointsMap = new HashMap<>();

  /**
   * Stops a second flush from entering while one is already sending. A caller that loses the
   * compareAndSet returns at once without waiting.
   */
  private final AtomicBoolean isFlushRunning = new AtomicBoolean(false);
  /**
   * Read and written only under the events lock. Starting at 0 means the first recordEvent flushes
   * immediately, because MRGS.timeUnix() is far past 0 + 60.
   */
  private long lastSentTime = 0;

  /**
   * volatile is required for the double-checked locking in getInstance to publish a fully
   * constructed Tracker.
   */
  private static volatile Tracker instance;

  public static Tracker getInstance() {
    // Reads the volatile field once on the fast path, so an already created instance is returned
    // without locking.
    Tracker localInstance = instance;
    if (localInstance == null) {
      synchronized (Tracker.class) {
        localInstance = instance;
        if (localInstance == null) {
          instance = localInstance = new Tracker();
        }
      }
    }
    return localInstance;
  }

  /**
   * Maps fixed event names to server endpoints. Any name not listed here, other than the
   * custom-endpoint name, resolves to event/custom/.
   */
  Tracker() {
    endpointsMap.put("mrgs_chat_message", "event/chat/add/");
    endpointsMap.put("mrgs_agreement_accepted", "event/agreementAcceptance/");
    endpointsMap.put(REC_SYS_EVENT_NAME, "event/recsys/ingame/");
    endpointsMap.put(AD_REVENUE_EVENT_NAME, "event/adRevenue/");
    endpointsMap.put(AD_LOADED_EVENT_NAME, "event/loadedAdRevenue/");
    endpointsMap.put("advertising_tracking_error", "event/stat/");
    endpointsMap.put("mrgs_sdk_self_diagnostic", "event/stat/");
    endpointsMap.put(AF_DMA_EVENT, "event/stat/");
    endpointsMap.put("notificationTrackingError", "event/stat/");
  }

  /**
   * Guarded by synchronizing on the map itself. Only trackEvent(String, Map) merges these
   * defaults; the MRGSTrackerEvent overload, ad events and profiles do not.
   */
  private final Map<String, Object> extraParams = new HashMap<>();
  public void setDefaultEventParameters(Map<String, Object> eventParams) {
    MRGSLog.function();
    MRGSLog.d("Setup default event parameters: " + eventParams);
    synchronized (extraParams) {
      extraParams.clear();
      // Replaces the previous defaults entirely rather than merging into them, so keys from an
      // earlier call do not survive.
      extraParams.putAll(eventParams);
    }
  }

  /**
   * Sending event params (locally, store in cache in MRGSTracker, and schedule sending asynch)
   * @param trackerEvent - tracker event (name - endpoint, and params)
   */
  public void trackEvent(MRGSTrackerEvent trackerEvent) {
    MRGSLog.vp("MRGSTracker trackEvent: " + trackerEvent);
    // Null events and events without an endpoint are rejected on the caller's thread, before any
    // background work is scheduled.
    if (trackerEvent == null) {
      MRGSLog.d("MRGSTracker trackEvent, failed: event cannot be null");
      return;
    }

    if (MRGSStringUtils.isEmpty(trackerEvent.endpoint)) {
      MRGSLog.d("MRGSTracker trackEvent, failed: event's endpoint cannot be null or empty");
      return;
    }

    ThreadUtils.invokeInBackground(() -> {
      try {
        final String endpoint = trackerEvent.endpoint;
        // toJson runs on the background thread, so its JSONException is caught here and logged
        // instead of reaching the caller.
        EventEnrichment.enrich(trackerEvent.toJson(), (event) -> recordEvent(endpoint, event));
      } catch (JSONException e) {
        MRGSLog.error("MRGSTracker trackEvent(MRGSTrackerEvent) failed, cause: " + e);
      }
    });

  }

  public void trackEvent(final String eventName, final Map<String, Object> params) {
    MRGSLog.d("MRGSTracker trackEvent: " + eventName + ", with params: " + params);

    final Map<String, Object> p;
    if (params != null) {
      // Shallow copy taken before the background hop, so later changes the caller makes to its own
      // map do not alter the queued event.
      p = new HashMap<>(params);
    } else {
      p = null;
    }

    // Returns null only for the custom-endpoint name when mrgs_endpoint is missing or not a
    // String; such events are dropped here.
    final String endpoint = getEndpoint(eventName, p);
    if (MRGSStringUtils.isEmpty(endpoint)) {
      MRGSLog.d("Received custom endpoint event with no endpoint. Skipping.");
      return;
    }

    ThreadUtils.invokeInBackground(() -> {
      Map<String, Object> enrichedParams = new HashMap<>();
      // Order sets precedence: eventName first, then the defaults, then the caller's params, each
      // overwriting the one before. Example: defaults {level:1} with params {level:5} send level
      // 5.
      if (endpoint.equals(DEFAULT_EVENT_ENDPOINT)) {
        enrichedParams.put(PARAM_EVENT_NAME, eventName);
      }

      synchronized (extraParams) {
        if (!extraParams.isEmpty()) {
          enrichedParams.putAll(extraParams);
        }
      }

      if (p != null && !p.isEmpty()) {
        enrichedParams.putAll(p);
      }
      EventEnrichment.enrich(new JSONObject(enrichedParams), (event) -> recordEvent(endpoint, event));
    });
  }

  public void trackUserProfile(MRGSTrackerUserProfile userProfile) {
    MRGSLog.d("MRGSTracker trackUserProfile: " + userProfile);
    if (userProfile == null) {
      MRGSLog.d("MRGSTracker trackUserProfile, failed: profile cannot be null");
      return;
    }

    // Profiles are dropped, not queued, while MRGSUsers has no current user id.
    final String userId = MRGSUsers.getInstance().getCurrentUserId();
    if (MRGSStringUtils.isEmpty(userId)) {
      MRGSLog.d("MRGSTracker trackUserProfile, failed: user id wasn't set with MRGSUsers");
      return;
    }
    // Writes the id and time into the caller's own profile object, so these fields appear if the
    // caller logs or reuses it.
    userProfile.setUserId(userId);

    // Taken on the caller's thread, so updateTime records when trackUserProfile was called, not
    // when the background task ran.
    final int currentTime = MRGS.timeUnix();
    userProfile.setUpdateTime(currentTime);

    ThreadUtils.invokeInBackground(() -> {
      try {
        // Resolves to event/custom/profile/ and bypasses EventEnrichment, unlike the event paths.
        recordEvent(DEFAULT_EVENT_ENDPOINT + "profile/", userProfile.toJson());
      } catch (JSONException e) {
        MRGSLog.error("MRGSTracker trackUserProfile(MRGSTrackerUserProfile) failed, cause: " + e);
      }
    });
  }

  public void trackProfile(MRGSTrackerProfile userProfile) {
    MRGSLog.d("MRGSTracker trackProfile: " + userProfile);
    // Unlike trackUserProfile, this needs no user id and does not just log and return on a null
    // profile; null goes to Preconditions.checkNotNull.
    Preconditions.checkNotNull(userProfile, "profile cannot be null");
    userProfile.setUpdateTime(MRGS.timeUnix());
    ThreadUtils.invokeInBackground(() -> {
      try {
        recordEvent(DEFAULT_EVENT_ENDPOINT + "profile/", userProfile.toJson());
      } catch (JSONException e) {
        MRGSLog.error("MRGSTracker trackProfile(MRGSTrackerProfile) failed, cause: " + e);
      }
    });
  }

  /**
   * Track ad revenue
   * @param monetizationNetwork (strongly required) monetization network
   * @param mediationNetwork (strongly required) mediation network
   * @param currencyCode (strongly required) - currency code
   * @param revenue (strongly required) - event total revenue
   * @param customParams (not required) - custom extra params
   */
  public void trackAdRevenue(final String monetizationNetwork,
                             final String mediationNetwork,
                             final String currencyCode,
                             final double revenue,
                             final Map<String, String> customParams) {
    // Validation runs on the caller's thread. trackAdEvent repeats the same checks because it is
    // public as well.
    if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
      MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
      return;
    }

    if (MRGSStringUtils.isEmpty(mediationNetwork)) {
      MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
      return;
    }

    if (MRGSStringUtils.isEmpty(currencyCode)) {
      MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
      return;
    }
    ThreadUtils.invokeInBackground(() -> {
      // The AppsFlyer dispatch and the MRGS event both run on the same background task, one after
      // the other.
      MRGSAppsflyerMetricsDispatcher.dispatchAdRevenue(
          monetizationNetwork,
          mediationNetwork,
          currencyCode,
          revenue,
          customParams
      );

      trackAdEvent(
          AD_REVENUE_EVENT_NAME,
          monetizationNetwork,
          mediationNetwork,
          currencyCode,
          revenue,
          customParams
      );
    });
  }

  public void trackAdEvent(final String eventName,
                           final String monetizationNetwork,
                           final String mediationNetwork,
                           final String currencyCode,
                           final double revenue,
                           final Map<String, String> customParams) {
    // Passing null params means an unlisted name falls back to event/custom/, since the
    // custom-endpoint branch in getEndpoint needs non-null params.
    final String endpoint = getEndpoint(eventName, null);

    if (MRGSStringUtils.isEmpty(endpoint)) {
      MRGSLog.d("MRGSTracker trackAdRevenue failed, cause no endpoint. Skipping.");
      return;
    }

    if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
      MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
      return;
    }

    if (MRGSStringUtils.isEmpty(mediationNetwork)) {
      MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
      return;
    }

    if (MRGSStringUtils.isEmpty(currencyCode)) {
      MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
      return;
    }

    try {
      JSONObject object = new JSONObject();
      object.put("monetizationNetwork", monetizationNetwork);
      object.put("mediationNetwork", mediationNetwork);
      object.put("eventRevenueCurrency", currencyCode);
      object.put("eventRevenue", revenue);

      // Known keys are moved to top-level camelCase fields, and putOpt skips absent ones. Example:
      // {ad_unit:"u1", placement:"p"} gives adUnit "u1" and customParams as the string
      // {"placement":"p"}.
      if (customParams != null && !customParams.isEmpty()) {
        //optional parameters
        Map<String, String> custom = new HashMap<>(customParams);
        object.putOpt("auctionId", custom.remove("auction_id"));
        object.putOpt("adUnit", custom.remove("ad_unit"));
        object.putOpt("adType", custom.remove("ad_type"));
        object.putOpt("adUnitName", custom.remove("ad_unit_name"));
        //remaining params are saved as a separate json string
        if (!custom.isEmpty()) {
          // Whatever is left is stored as a JSON string, not as a nested object.
          object.put("customParams", new JSONObject(custom).toString());
        }
      }
      // trackAdEvent does not switch threads itself, so enrichment starts on whichever thread
      // calls it.
      EventEnrichment.enrich(object, (enriched) -> recordEvent(endpoint, enriched));
    } catch (JSONException e) {
      MRGSLog.error("MRGSTracker trackAdRevenue failed failed, cause: " + e);
    }
  }

  private void recordEvent(final String eventName, final JSONObject obj) {

    // Oversized events are dropped before buffering, because sendSafety can split a batch but
    // cannot shrink a single event.
    if (!canSendEvent(obj)) {
      return;
    }

    synchronized (events) {
      // The buffer key is the value returned by TrackerUtils.fixEndpoint, not the endpoint string
      // exactly as passed.
      String endpoint = TrackerUtils.fixEndpoint(eventName);
      List<JSONObject> batch = events.get(endpoint);
      if (batch == null) {
        batch = new ArrayList<>();
        events.put(endpoint, batch);
      }
      batch.add(obj);

      // check if it is time to flush mustering data
      flushIfNeed(batch);
    }
  }

  /**
   * Any Throwable from the size computation also rejects the event, so an object that cannot be
   * measured is never buffered.
   */
  private boolean canSendEvent(JSONObject obj) {

    boolean canSend = true;
    try {
      int size = TrackerUtils.getEventSize(obj);
      if (size > MAX_EVENTS_BODY_BYTES_SIZE) {
        MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, case event size over 128kb");
        MRGSLog.vp("MRGSTracker trackEvent, didn't send event: " + obj);
        canSend = false;
      }
    } catch (Throwable e) {
      MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, cause: " + e);
      canSend = false;
    }
    return canSend;
  }

  /**
   * Timer-only check for callers outside the class; no batch size is considered.
   */
  public void flushIfNeed() {
    flushIfNeed(null);
  }

  private void flushIfNeed(List<JSONObject> batch) {
    // Precedence is (batch full) OR (timer expired). The public no-argument overload only checks
    // the timer. It locks events, as recordEvent and flush do, so the lock order stays the same.
    synchronized (events) {
      // Example: lastSentTime 1000, now 1059 and a batch of 19 gives no flush; the 20th event
      // flushes. Re-entering the events lock here is allowed because Java monitors are reentrant.
      if (batch != null && batch.size() >= MAX_SIZE_TO_SENDING || MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING) {
        flush();
      }
    }
  }

  public void flush() {
    MRGSLog.function();
    // While the service is not initialized, nothing is sent and lastSentTime is not updated, so
    // each later recordEvent tries to flush again.
    if (MRGService.getInstance().isInitialized()) {
      if (isFlushRunning.compareAndSet(false, true)) {
        synchronized (events) {
          // Updated even when there is nothing to send, which restarts the 60-second timer.
          lastSentTime = MRGS.timeUnix();
          // True only before any event has been recorded. After that, keys stay with empty lists,
          // and the loop below skips them.
          if (events.values().isEmpty()) {
            isFlushRunning.set(false);
            return;
          }

          Set<Map.Entry<String, List<JSONObject>>> entries = events.entrySet();
          for (Map.Entry<String, List<JSONObject>> entry : entries) {
            List<JSONObject> batch = entry.getValue();
            if (!batch.isEmpty()) {
              // Sending happens while the events lock is held, so recordEvent on other threads
              // waits until every sendSafety call returns.
              sendSafety(entry.getKey(), batch);
              batch.clear();
            }
          }
        }
        isFlushRunning.set(false);
      }
    }
  }

  // splits the batch into parts that fit the body size limit before sending
  private void sendSafety(String endpoint, List<JSONObject> batch) {
    // Each sub-batch becomes a separate events call on the service API.
    List<List<JSONObject>> subBatches = TrackerUtils.separateEventsByBytes(batch, MAX_EVENTS_BODY_BYTES_SIZE);
    for (List<JSONObject> subBatch : subBatches) {
      TransferManager.serviceApi().events(endpoint, subBatch);
    }
  }

  private String getEndpoint(String eventName, Map<String, Object> params) {
    // Lookup order is endpointsMap, then the custom-endpoint name, then the default. Example:
    // "level_up" resolves to event/custom/.
    if (endpointsMap.containsKey(eventName)) {
      return endpointsMap.get(eventName);
    }
    if (eventName.equals(CUSTOM_EVENT_NAME) && params != null) {
      Object endpoint = params.get(PARAM_ENDPOINT_NAME);
      return endpoint instanceof String ? (String) endpoint : null;
    }
    return DEFAULT_EVENT_ENDPOINT;
  }
}
