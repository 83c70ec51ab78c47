/*
 * Queues analytics requests, adds device, app and user fields to them, and sends them from one
 * low-priority background thread that wakes every 5 seconds or when signalled. Callers pass maps
 * to addToSendingBuffer. Metric maps are batched into one addMetric request, and the rest are
 * wrapped as {status, params} items in _sendingBuffer. Each worker pass moves the buffer into
 * runningRequests, signs each item with an MD5 over its GET and POST strings plus the app secret,
 * POSTs it, and reports the outcome to the delegate, re-queuing failures under a new request id.
 * While paused, pending and in-flight items are written to an encoded file that the worker reads
 * back at start; run must come first because it creates the lock, condition, handler and delegate.
 */
package games.my.mrgs.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.api.NoSslTrustingFactory;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.FirebaseUtils;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MRGSTransferManager {

    /**
     * Value of Message.arg1 that tells the main-thread handler to run the referrer check.
     */
    private static final int HANDLER_TYPE_WILL_SEND_DATA = 1000;
    private static final int FIRST_SEND_TIME_S = 5;
    /**
     * After onPause, the worker keeps sending for this many seconds of pause, then stops until
     * onResume.
     */
    private static final int BACKGROUND_SENDING_TIME_S = 15;
    private static final int SEND_INTERVAL_S = 5;
    /**
     * Once this many metrics are stored, addToSendingBuffer merges them at once instead of waiting
     * for the timed merge.
     */
    private static final int METRICS_SIZE = 5;
    /**
     * The worker also merges stored metrics when this many seconds have passed since the last
     * merge.
     */
    private static final int METRICS_MERGE_SECONDS = 300;
    /**
     * When the buffer is empty and more than this many seconds have passed since the last send,
     * sendData queues an "online" request.
     */
    private static final int ONLINE_PERIOD_S = 180;
    /**
     * POST keys that link a retried request to the id and failure message of its previous attempt.
     */
    private static final String J_REQUEST_UNIQUE_ID = "requestUniqueId";
    private static final String J_PREVIOUS_REQUEST_IDENTIFIER = "previousRequestIdentifier";
    private static final String J_PREVIOUS_REQUEST_FAIL_REASON = "previousRequestFailReason";

    /**
     * uploadFinished receives the response body and the request's params. uploadFailed receives
     * the failed item (null when the response was empty), the message and the params.
     */
    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String nsData, MRGSMap object);
        void uploadFailed(MRGSMap obj, String errorString, MRGSMap object);
    }

    /**
     * Its message carries the failure detail, such as the URL, response code and body, which the
     * failure callback passes to the delegate.
     */
    public static class MRGSTransferException extends Exception {

        public MRGSTransferException(String message) {
            super(message);
        }
    }

    /**
     * Set by run and called without a null check, so run must happen before any request completes.
     */
    private static MRGSTransferManagerDelegate _delegate;
    /**
     * Items waiting for the next pass, guarded by their own monitor. SEND_NOW items are inserted
     * at index 0 so they go out first.
     */
    private static final List<MRGSMap> _sendingBuffer = new ArrayList<MRGSMap>();
    /**
     * Items taken for the current pass. Each one is removed by its success or failure callback,
     * and saveSendingBufferSync stores them with the buffer so a pause does not drop them.
     */
    private static final LinkedBlockingQueue<MRGSMap> runningRequests = new LinkedBlockingQueue<MRGSMap>();
    /**
     * Replaced rather than cleared by mergeMetrics, so metrics saved during a merge land in the
     * new list.
     */
    private static List<MRGSMap> _metrics = new ArrayList<MRGSMap>();
    private static ReentrantLock lock;
    private static Condition sendNowCondition;
    /**
     * Starts at 0, so the worker's first pass always merges (timeUnix minus 0 is at least 300).
     */
    private static int _metricsLastMergeTime;
    private static Thread thread;
    private static Handler _handler = null;
    private static MRGSLogSender logSender;

    private static volatile boolean _isPause;
    private static long _pauseStartTimestamp;
    private static long _lastSendTime = 0;

    /**
     * Once true, the worker stops posting referrer-check messages to the main thread.
     */
    private static volatile boolean _isReferChecked;

    /**
     * Runs the referrer check on the main looper and records success. Returning false for other
     * messages leaves them to default handling.
     */
    private static void initHandler() {
        _handler = new Handler(Looper.getMainLooper(), message -> {
            if (message.arg1 == HANDLER_TYPE_WILL_SEND_DATA) {
                MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
                if (service.checkReferrer()) {
                    _isReferChecked = true;
                }
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * Replaces the delegate and log sender and reloads the referrer flag on every call, but
     * creates the worker thread only once. Test devices force the flag to false so the check
     * repeats.
     */
    static synchronized void run(MRGSLogger logger, MRGSTransferManagerDelegate delegate) {
        _delegate = delegate;
        logSender = new MRGSLogSender(logger);
        _isReferChecked = MRGS.getUserDefaults("MRGSIsRefferChecked", false);
        if (MRGService.getInstance().isTestDevice()) {
            _isReferChecked = false;
        }

        if (thread != null) {
            return;
        }
        initHandler();

        Runnable sendingRunnable = new Runnable() {
            @Override
            public void run() {
                // Restores saved items at the front of the buffer before the first pass.
                openSendingBuffer();

                // Waits up to 5 × 1 s for the advertising id so the first requests can carry it,
                // then continues either way.
                for (int i = 0; i < 5 && !MRGSDevice.getInstance().isAdvertisingIdSet(); i++) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }

                // Each pass holds the lock to merge due metrics, let the log sender run and send.
                // await then releases the lock for up to 5 s, which lets sendNow's signal end the
                // wait early. An interrupt triggers an immediate sendData.
                while (true) {
                    lock.lock();
                    try {
                        tryToMergeMetrics();
                        logSender.sendIfReady();
                        tryToSendData();
                        sendNowCondition.await(SEND_INTERVAL_S, TimeUnit.SECONDS);
                    } catch (InterruptedException ignore) {
                        sendData();
                    } finally {
                        lock.unlock();
                    }
                }
            }
        };

        thread = new Thread(sendingRunnable, "MRGSTransferManagerThread");
        // The lock and condition exist before start, so the runnable never sees them null. sendNow
        // checks for null because it can run before run.
        lock = new ReentrantLock();
        sendNowCondition = lock.newCondition();
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        if (MRGService.getInstance().isCrashReportEnabled()) {
            MRGSCrashReports.subscribe(thread);
        }
    }

    private static void tryToSendData() {
        // Sends when not paused, or when paused for less than 15 s. Example: paused at t=100,
        // passes at t=105 and t=110 send, and at t=115 the difference 15 is not below 15, so
        // sending stops.
        if (!_isPause || _isPause && MRGS.timeUnix() - _pauseStartTimestamp < BACKGROUND_SENDING_TIME_S) {
            checkReferer();
            sendData();
        }
    }

    private static void tryToMergeMetrics() {
        if (MRGS.timeUnix() - _metricsLastMergeTime >= METRICS_MERGE_SECONDS) {
            _metricsLastMergeTime = MRGS.timeUnix();
            MRGSMap m = mergeMetrics();
            // mergeMetrics returns an empty map when nothing was stored, and the size check keeps
            // that from being queued.
            if (m != null && m.size() > 0) {
                internalAddToSendingBuffer(m);
            }
        }
    }

    /**
     * Posts to the main-thread handler instead of calling checkReferrer from the worker thread.
     */
    private static void checkReferer() {
        if (!_isReferChecked) {
            Message message = new Message();
            message.arg1 = HANDLER_TYPE_WILL_SEND_DATA;
            _handler.sendMessage(message);
        }
    }

    /**
     * Runs on a background task so the caller never blocks. If the worker is mid-pass, lock()
     * waits until await releases the lock, so the signal still reaches the waiting worker.
     */
    private static void sendNow() {
        ThreadUtils.invokeInBackground(() -> {
            if (lock != null && sendNowCondition != null) {
                lock.lock();
                sendNowCondition.signal();
                lock.unlock();
            }
        });
    }

    /**
     * Refreshes the application's date state, queues an online ping if due, and sends everything
     * queued when the device is reachable. While paused it also persists the buffer.
     */
    private static void sendData() {
        ((MRGSApplicationImpl) MRGSApplication.getInstance()).dateChange();
        boolean isEmpty;
        synchronized (_sendingBuffer) {
            isEmpty = _sendingBuffer.isEmpty();
            // The ping is queued through the asynchronous path. isEmpty is set false so this pass
            // still stamps _lastSendTime, and that holds off another ping for the next 180 s.
            if (isEmpty && _lastSendTime > 0 && MRGS.timeUnix() - _lastSendTime > ONLINE_PERIOD_S) {
                MRGSMap online = new MRGSMap();
                online.put("GET", new MRGSMap("action", "online"));
                addToSendingBuffer(online);
                isEmpty = false;
            }
        }
        if (!isEmpty) {
            if (MRGSDevice.getInstance().getReachability() > 0) {
                SendCallback sendCallback = new SendCallback() {
                    @Override
                    public void succeeded(MRGSMap sendItem, String data) {
                        runningRequests.remove(sendItem);
                        handleLoadData(data, (MRGSMap)sendItem.get("params"));
                    }

                    @Override
                    public void failed(MRGSMap sendItem, Exception exception) {
                        runningRequests.remove(sendItem);
                        _delegate.uploadFailed(sendItem, exception.getMessage(),
                                (MRGSMap)sendItem.get("params"));
                        MRGSLog.d("exception = " + exception.getLocalizedMessage());

                        synchronized (_sendingBuffer) {
                            boolean sendNow = false;
                            boolean dontResend = false;

                            MRGSMap params = (MRGSMap)sendItem.get("params");
                            if (params != null) {
                                MRGSMap sendingParams = (MRGSMap)params.get("SENDING_PARAMS");
                                if (sendingParams != null) {
                                    Object o = sendingParams.get("SEND_NOW");
                                    Object dr = sendingParams.get("DONT_RESEND");
                                    if (o != null) {
                                        sendNow = (boolean)o;
                                    }
                                    if (dr != null) {
                                        dontResend = (boolean)dr;
                                    }
                                }
                            }
                            // Игнорируем такие запросы в случае ошибки при отправке, чтобы не учавствовали в обмене.
                            if (!dontResend) {
                                // Обновление запроса для последующей обработки
                                if (params != null) {
                                    // Chains attempts: if id A fails with "ResponseCode = 500 …",
                                    // the POST gets previousRequestIdentifier=A, that reason, and
                                    // a fresh requestUniqueId. An absent id becomes "".
                                    MRGSMap post = (MRGSMap)params.get("POST");
                                    if (post != null) {
                                        post.addObject(J_PREVIOUS_REQUEST_IDENTIFIER, post.get(J_REQUEST_UNIQUE_ID, ""));
                                        post.addObject(J_PREVIOUS_REQUEST_FAIL_REASON, exception.getMessage());
                                        post.addObject(J_REQUEST_UNIQUE_ID, generateUniqueRequestIdentifier());
                                    }
                                }

                                if (sendNow) {
                                    _sendingBuffer.add(0, sendItem);
                                } else {
                                    _sendingBuffer.add(sendItem);
                                }
                            }
                        }
                    }
                };

                synchronized (_sendingBuffer) {
                    // The copy and the clear happen under one monitor, so no item added
                    // concurrently falls between them.
                    runningRequests.addAll(_sendingBuffer);
                    _sendingBuffer.clear();
                }

                // Items are sent one by one on this thread. The loop moves on only because
                // succeeded and failed remove the peeked item from runningRequests.
                do {
                    MRGSMap sendItem = runningRequests.peek();
                    if (sendItem == null) {
                        break;
                    }
                    requestRestClient(sendItem, sendCallback);
                } while (true);
                _lastSendTime = MRGS.timeUnix();
            } else {
                MRGSLog.function();
                MRGSLog.d("can`t send, no internet connection");
            }
        }

        // Also saves after a pass that re-queued failures, so the file reflects retries while the
        // app is in the background.
        if (_isPause) {
            saveSendingBuffer();
        }
    }

    /**
     * Takes an already wrapped {status, params} item and skips metric batching and field
     * enrichment.
     */
    static void addToSendingBufferReadyObject(MRGSMap object, boolean sendNow) {
        synchronized (_sendingBuffer) {
            if (sendNow) {
                _sendingBuffer.add(0, object);
            } else {
                _sendingBuffer.add(object);
            }
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }
    }

    /**
     * Returns a snapshot copy, so callers can iterate while the worker changes the buffer.
     */
    static ArrayList<MRGSMap> getItemsFromSendingBuffer() {
        synchronized (_sendingBuffer) {
            return new ArrayList<MRGSMap>(_sendingBuffer);
        }
    }

    public static void addToSendingBuffer(MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    /**
     * Synchronized on the class together with saveMetric. It strips "action" from each stored GET
     * map and collects them under POST "metrics", with GET action=addMetric and multimetrics=1.
     * Entries without GET are dropped, and an empty store yields an empty map.
     */
    private static synchronized MRGSMap mergeMetrics() {
        List<MRGSMap> copy = _metrics;
        _metrics = new ArrayList<MRGSMap>();

        MRGSMap result = new MRGSMap();
        if (copy.size() > 0) {
            MRGSMap metricsParams = new MRGSMap();
            MRGSList list = new MRGSList();
            for(MRGSMap metrics: copy) {
                if (metrics != null) {
                    MRGSMap getDict = (MRGSMap) metrics.get("GET");
                    if (getDict != null) {
                        getDict.remove("action");
                        list.add(getDict);
                    }
                }
            }
            metricsParams.addObject("metrics", list);
            MRGSMap getParams = new MRGSMap();
            getParams.put("action", "addMetric");
            getParams.put("multimetrics", 1);
            result.put("GET", getParams);
            result.put("POST", metricsParams);
        }
        return result;
    }

    /**
     * True only when the GET map's action is exactly "addMetric".
     */
    private static boolean isMetric(MRGSMap service) {
        MRGSMap getDict = (MRGSMap) service.get("GET");
        if (getDict != null) {
            String action = (String) getDict.get("action");
            if (MRGSStringUtils.isEmpty(action) == false && action.equals("addMetric")) {
                return true;
            }
        }
        return false;
    }

    private static synchronized void saveMetric(MRGSMap service) {
        _metrics.add(service);
    }

    private static boolean enoughMetricsToSend() {
        return _metrics != null && _metrics.size() >= METRICS_SIZE;
    }

    /**
     * Work happens on a background thread, so the caller returns at once. Example: with 4 metrics
     * stored, the fifth brings the count to 5 and all are merged into one request. Fewer wait for
     * the 300 s merge or onPause.
     */
    public static void addToSendingBuffer(MRGSMap service) {
        MRGSThreadUtil.invokeInBackground(() -> {
            if (isMetric(service)) {
                saveMetric(service);
                if (enoughMetricsToSend()) {
                    internalAddToSendingBuffer(mergeMetrics());
                }
            } else {
                internalAddToSendingBuffer(service);
            }
        });
    }

    /**
     * Runs once the open UDID is available. The service map must contain a GET map, while POST
     * defaults to a new map. It adds device, app and identity fields, sets status 1, and signals
     * the worker for SEND_NOW items.
     */
    private static void internalAddToSendingBuffer(MRGSMap service) {
        MRGSDevice.getInstance().getOpenUDID(openUDID -> {
            MRGSMap latestRequest = new MRGSMap();
            latestRequest.put("status", 1);

            MRGSMap deviceAndNetwork = (MRGSMap) service.get("GET");
            MRGSMap thisUser = (MRGSMap)service.get("POST", new MRGSMap());
            boolean sendNow = false;

            Object sn = service.getFromPath("SENDING_PARAMS", "SEND_NOW");
            if (sn != null) {
                sendNow = (boolean)sn;
            }
            thisUser.put("openUDID", openUDID);

            deviceAndNetwork.put("deviceName", MRGSDevice.getInstance().getName());
            thisUser.put("localizedModel", MRGSDevice.getInstance().getModel());
            deviceAndNetwork.put("platform", MRGSDevice.getInstance().getPlatform());
            deviceAndNetwork.put("currentTime", MRGS.timeUnix());
            deviceAndNetwork.put("libVersion", "6.19.1:11412");
            deviceAndNetwork.put("protocol", "5.0");
            deviceAndNetwork.put("appVersion", MRGSApplication.getInstance().getApplicationVersion());
            deviceAndNetwork.put("appBuild", MRGSApplication.getInstance().getApplicationBuild());

            deviceAndNetwork.put("systemVersion", MRGSDevice.getInstance().getSystemVersion());
            deviceAndNetwork.put("country", MRGSDevice.getInstance().getCountry());
            deviceAndNetwork.put("language", MRGSDevice.getInstance().getLanguage());

            //если нет юзера, добавляем текущего юзера
            if (thisUser.objectForKey("userId") == null) {
                // A userId already present in POST is kept, and the current user is used only when
                // one exists.
                MRGSUsers.getInstance().getCurrentUserIdOptional().ifPresent(o -> thisUser.put("userId", o));
            }
            thisUser.put("memoryMax", MRGSDevice.getInstance().getHwMemoryMax());
            thisUser.put("memoryUse", MRGSDevice.getInstance().getHwMemoryUse());
            thisUser.put("reachability", MRGSDevice.getInstance().getReachability());
            // A fresh request gets a new id and empty previous-attempt fields, which the failure
            // path fills on retry.
            thisUser.put(J_REQUEST_UNIQUE_ID, generateUniqueRequestIdentifier());
            thisUser.put(J_PREVIOUS_REQUEST_IDENTIFIER, "");
            thisUser.put(J_PREVIOUS_REQUEST_FAIL_REASON, "");

            String utmSource = MRGS.getUserDefaults("MRGSUtmSource", "");
            // Tracking is attached only when a non-empty UTM source is stored.
            if (utmSource.length() > 0) {
                MRGSMap tracking = new MRGSMap("utm_source", utmSource);
                thisUser.put("tracking", tracking);
            }

            service.put("POST", thisUser);
            service.put("GET", deviceAndNetwork);
            latestRequest.put("params", service);

            addToSendingBufferReadyObject(latestRequest, sendNow);

            if (sendNow) {
                sendNow();
            }
        });
    }

    /**
     * Works on a clone of the item, while callbacks receive the original so runningRequests can
     * remove it. A status above 1 is only logged. Items missing params or GET are reported through
     * callback.failed.
     */
    private static void requestRestClient(MRGSMap obj, SendCallback callback) {
        MRGSMap latestRequest = (MRGSMap) obj.clone();
        if (Integer.parseInt(latestRequest.get("status").toString()) > 1)
            MRGSLog.d("status > 1");

        MRGSMap params = (MRGSMap)latestRequest.get("params");
        if (params == null) {
            latestRequest.put("status", 3);
            Exception e = new MRGSTransferException("Send object hasn't params");
            callback.failed(obj, e);
            return;
        }

        MRGSMap reqParams = (MRGSMap) params.get("GET");
        if (reqParams == null) {
            latestRequest.put("status", 3);
            Exception e = new MRGSTransferException("Send object hasn't in params GET");
            callback.failed(obj, e);
            return;
        }

        // Builds the signed URL and executes the POST synchronously on the calling thread, ending
        // in succeeded or failed.
        class Callback extends SendUIDCallback {
            Callback(MRGSMap params, MRGSMap obj, SendCallback callback) {
                super(params, obj, callback);
            }

            @Override
            public void result(String openUDID) {
                String url;
                MRGSMap GETParams = (MRGSMap) params.get("GET");

                // Identifier keys are removed from GET because the POST body carries them below.
                if (GETParams.containsKey("idfa"))
                    GETParams.remove("idfa");

                if (GETParams.containsKey("idfv"))
                    GETParams.remove("idfv");

                if (GETParams.containsKey("openUDID"))
                    GETParams.remove("openUDID");

                MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
                MRGSApplicationImpl mrgsApplication = (MRGSApplicationImpl) MRGSApplication.getInstance();
                GETParams.put("sessionId", mrgsApplication.getSessionId());
                GETParams.put("appId", mrgsApplication.getAppId());
                Optional<String> gdprHashOptional = MRGSIDCache.getGDPRHash();
                if (gdprHashOptional.isPresent()) {
                    GETParams.put("gdprHash", gdprHashOptional.get());
                }

                boolean secure = false;
                MRGSMap sendingParams = (MRGSMap) params.get("SENDING_PARAMS");
                if (sendingParams != null) {
                    Object s = sendingParams.get("SECURE");
                    if (s != null) {
                        secure = (boolean) s;
                    }
                }
                String refer = MRGS.generateUniqueId();

                MRGSMap postParams = (MRGSMap) params.get("POST");
                if (postParams != null) {
                    // Explicit idfa and idfv are added only when collectAdvertisingIds did not
                    // already supply them. openUDID is set only when a non-null one was passed in.
                    postParams.putAll(DeviceUtils.collectAdvertisingIds());
                    if (openUDID != null) {
                        postParams.put("openUDID", openUDID);
                    }
                    if (DeviceUtils.hasAndroidId()) {
                        postParams.put("udid", DeviceUtils.getAndroidId());
                    }
                    if (!postParams.containsKey("idfa") && DeviceUtils.hasAdvertisingId()) {
                        postParams.put("idfa", DeviceUtils.getAdvertisingId());
                    }
                    if (!postParams.containsKey("idfv") && DeviceUtils.hasVendorId()) {
                        postParams.put("idfv", DeviceUtils.getVendorId());
                    }
                    if (FirebaseUtils.isLibExist()) {
                        String fid = FirebaseUtils.getAppInstanceId();
                        if (MRGSStringUtils.isNotEmpty(fid)) {
                            postParams.put("firebaseInstanceId", fid);
                        }
                    }
                    if (DeviceUtils.isTestDevice()) {
                        postParams.put("testDevice", 1);
                    }
                    String id = service.getAppsFlyerId();
                    if (MRGSStringUtils.isNotEmpty(id)) {
                        postParams.put("appsflyerId", id);
                    }
                }

                // Both strings are formatted once and reused for the URL, the body and the hash,
                // so the signature covers exactly what is sent.
                String stringGETParams = MRGS.formatForHTTP(GETParams, null);
                String stringPOSTParams = MRGS.formatForHTTP(postParams, null);
                String globalAction = GETParams.get("action").toString();

                MRGSHost host = service.getHost();
                // SENDING_PARAMS.SECURE selects the SSL API endpoint, and the default is the plain
                // one.
                url = secure ? host.getSSLAPI() : host.getAPI();
                url += "?" + stringGETParams + "&hash=" + getHash(globalAction, stringGETParams, stringPOSTParams);

                NoSslTrustingFactory sslSocketFactory = NoSslTrustingFactory.provide();
                MRGSRestClient mrgsRestClient = new MRGSRestClient(url, sslSocketFactory, HostProvider.getInstance());
                mrgsRestClient.AddHeader("User-Agent", "MRGSHTTPRequest");
                mrgsRestClient.AddHeader("ref", refer);
                mrgsRestClient.AddHeader("action", globalAction);
                mrgsRestClient.AddParam("POST", stringPOSTParams);

                try {
                    mrgsRestClient.Execute(MRGSRestClient.RequestMethod.POST);
                } catch (IOException e) {
                    Exception re = new MRGSTransferException("IOException url = " + url +
                            " message = " + e.getMessage());
                    callback.failed(sendItem, re);
                    return;
                }
                String response = mrgsRestClient.getResponse();
                int responseCode = mrgsRestClient.getResponseCode();

                // Only 200 counts as success. Any other code fails with the code, URL and body in
                // the message.
                if (responseCode != 200) {
                    MRGSLog.d("request url = " + url);
                    MRGSLog.d("responseCode = " + responseCode);
                    MRGSLog.d("response = " + response);

                    MRGSTransferException e = new MRGSTransferException("ResponseCode = " +
                            responseCode + " url = " + url + " response = " + response);
                    callback.failed(sendItem, e);
                } else {
                    callback.succeeded(sendItem, response);
                }
            }
        }

        Callback uidCallback = new Callback(params, obj, callback);
        // The blocking device-id lookup runs only when GET lacks openUDID, and otherwise null is
        // passed.
        if (reqParams.valueForKey("openUDID") == null) {
            uidCallback.result(DeviceUtils.getDeviceIdBlocking());
        } else {
            uidCallback.result(null);
        }
    }

    /**
     * Returns the MD5 of "GET&POST&secret". Example: GET "a=1" and POST "b=2" hash "a=1&b=2&"
     * followed by the secret. Debug logging is skipped for the LogToServer action.
     */
    static String getHash(String globalAction, String stringGETParams, String stringPOSTParams) {
        if (globalAction.equals("LogToServer") == false) {
            MRGSLog.d("GETString = " + stringGETParams);
            MRGSLog.d("--------------------------");
            MRGSLog.d("POSTString = " + stringPOSTParams);
            // The app secret is masked so it never reaches the log.
            MRGSLog.d("getHashString = " + String.format("%s&%s&%s", stringGETParams,
                    stringPOSTParams, "***"));
        }
        return MRGS.md5(String.format("%s&%s&%s", stringGETParams,
                stringPOSTParams, MRGSApplication.getInstance().getAppSecret()));
    }

    /**
     * Carries the params, the original item and the outcome callback into result.
     */
    abstract static class SendUIDCallback implements MRGSDevice.CallbackOpenUDID {
        final MRGSMap params;
        final MRGSMap sendItem;
        final SendCallback callback;

        SendUIDCallback(MRGSMap params, MRGSMap sendItem, SendCallback callback) {
            this.params = params;
            this.sendItem = sendItem;
            this.callback = callback;
        }
    }

    /**
     * An empty or null body is reported to the delegate as a failure with a null item. succeeded
     * has already removed it from runningRequests, so it is not re-queued.
     */
    private static void handleLoadData(String loadData, MRGSMap object) {
        if (loadData == null || loadData.length() == 0) {
            _delegate.uploadFailed(null, "Load Data is null", object);
            return;
        }
        _delegate.uploadFinished(loadData, object);
        if (logSender != null) {
            logSender.onRequestSuccess(loadData, object);
        }
    }

    /**
     * Reads the saved file, decodes it with the buffer key and deserializes the list. Read or
     * parse errors are logged and nothing is restored, and restored items go ahead of anything
     * already queued.
     */
    static void openSendingBuffer() {
        String path = MRGSFileManager.getWritableAppPath() + "sendBuf.buf";
        byte[] data = MRGSFileManager.readFile(path);
        if (data != null) {
            byte[] key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes();
            byte[] decodeData = MRGS.decode(data, key);

            if (decodeData != null) {
                ObjectInputStream in;
                List restoredSendingBuffer = null;

                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(decodeData);
                    in = new ObjectInputStream(bais);
                    restoredSendingBuffer = (List<MRGSMap>)in.readObject();
                } catch (Exception exceptionInFile) {
                    Log.e("MRGService", exceptionInFile.getMessage(), exceptionInFile);
                }

                if (restoredSendingBuffer != null) {
                    synchronized (_sendingBuffer) {
                        _sendingBuffer.addAll(0, restoredSendingBuffer);
                    }
                }
            }
        }
    }

    /**
     * Saves on a background thread and only logs errors, so pausing never blocks or throws.
     */
    private static void saveSendingBuffer() {
        ThreadUtils.invokeInBackground(() -> {
            try {
                saveSendingBufferSync();
            } catch (Throwable e) {
                Log.e("MRGService", e.getMessage(), e);
            }
        });
    }

    /**
     * Clears only pending items. Items already in runningRequests stay.
     */
    static void clearSendingBuffer() {
        synchronized (_sendingBuffer) {
            _sendingBuffer.clear();
        }
    }

    /**
     * Writes in-flight items first, then pending ones, skipping any whose SENDING_PARAMS contain a
     * NOT_STORE key, whatever its value. The snapshot is serialized under the buffer monitor, and
     * the encoded result overwrites the file, even when the list is empty.
     */
    static void saveSendingBufferSync() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(baos);

        synchronized (_sendingBuffer) {
            final List<MRGSMap> copy = new ArrayList<MRGSMap>(_sendingBuffer.size() + runningRequests.size());
            copy.addAll(runningRequests);
            copy.addAll(_sendingBuffer);
            // Do not store flagged requests.
            final List<MRGSMap> storedRequests = new ArrayList<MRGSMap>(copy.size());
            for (MRGSMap obj : copy) {
                MRGSMap params = (MRGSMap) obj.get("params");
                if (params != null) {
                    MRGSMap sendingParams = (MRGSMap) params.get("SENDING_PARAMS");
                    if (sendingParams != null) {
                        if (sendingParams.containsKey("NOT_STORE")) {
                            continue;
                        }
                    }
                }
                storedRequests.add(obj);
            }
            out.writeObject(storedRequests);
        }
        byte[] data = baos.toByteArray();
        byte[] encodedData = MRGS.encode(data, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
        String path = MRGSFileManager.getWritableAppPath() + "sendBuf.buf";
        MRGSFileManager.writeFile(encodedData, path);
    }

    interface SendCallback {
        void succeeded(MRGSMap sendItem, String loadData);
        void failed(MRGSMap sendItem, Exception exception);
    }

    /**
     * Clears the pause state so every worker pass sends again.
     */
    static void onResume() {
        _isPause = false;
        _pauseStartTimestamp = 0;
    }

    /**
     * Records the pause start for the 15 s grace window, moves stored metrics into the queue and
     * saves the buffer. The merged request is added through the UDID callback, so it may arrive
     * after this save.
     */
    static void onPause() {
        _isPause = true;
        _pauseStartTimestamp = MRGS.timeUnix();

        MRGSMap m = mergeMetrics();
        if (m != null && m.size() > 0) {
            internalAddToSendingBuffer(m);
        }

        saveSendingBuffer();
    }

    // Returns a new unique identifier, useful for failed requests.
    private static String generateUniqueRequestIdentifier() {
        // Generating ID.
        return MRGS.generateUniqueId() + System.currentTimeMillis();
    }
}
