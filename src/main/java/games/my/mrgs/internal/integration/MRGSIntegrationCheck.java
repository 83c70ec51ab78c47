/*
 * check queues the caller's callback, lets each interceptor fill a fresh request and puts it in
 * the transfer manager's sending buffer. onResponse passes the server's map to each interceptor.
 * It then builds one text report from the network flag and every DiagnosticInfo created so far,
 * and delivers it to all callbacks queued up to that moment. DiagnosticInfo objects are shared
 * statics, one per class, created on first request and read in that order.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The integration check: one request with what the interceptors add; the server's answer goes
 * back to them, and the report built from every DiagnosticInfo goes to the callback or the log.
 */
public final class MRGSIntegrationCheck {
    private static final MRGSIntegrationCheck INSTANCE = new MRGSIntegrationCheck();
    /**
     * LinkedHashMap keeps creation order, so report sections follow the order in which types were
     * first requested; guarded by its own monitor.
     */
    private static final Map<Class<?>, DiagnosticInfo> DIAGNOSTICS = new LinkedHashMap<>();

    /**
     * Copy-on-write lets check and onResponse iterate while another thread adds an interceptor.
     */
    private final List<OnIntegrationInterceptor> interceptors = new CopyOnWriteArrayList<>();
    /**
     * Callbacks waiting for the next response; read and written only under its own lock.
     */
    private final List<Consumer<MRGSIntegrationCheckResult>> pending = new ArrayList<>();
    private volatile boolean networkRequestCompleted = false;

    public static MRGSIntegrationCheck getInstance() {
        return INSTANCE;
    }

    /**
     * One instance per type, made through its no-argument constructor, also a private one.
     */
    @SuppressWarnings("unchecked")
    public static <T extends DiagnosticInfo> T getDiagnosticInfo(Class<T> type) {
        synchronized (DIAGNOSTICS) {
            DiagnosticInfo info = DIAGNOSTICS.get(type);
            if (info == null) {
                // Creation happens under the DIAGNOSTICS lock, so two threads asking for the same
                // type get the same object.
                info = (DiagnosticInfo) MRGSReflection.createInstance(type.getName()).getInstance();
                DIAGNOSTICS.put(type, info);
            }
            return (T) info;
        }
    }

    public void atLeastOneNetworkRequestCompleted() {
        networkRequestCompleted = true;
    }

    public void addInterceptor(OnIntegrationInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    /**
     * A null callback sends the report to the log.
     */
    public void check(Consumer<MRGSIntegrationCheckResult> callback) {
        synchronized (pending) {
            // Queued before the request is sent, so even a very quick response finds this
            // callback.
            pending.add(callback);
        }
        CheckIntegrationRequest request = new CheckIntegrationRequest();
        for (OnIntegrationInterceptor interceptor : interceptors) {
            interceptor.onInterceptRequest(request);
        }
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * Whether the params belong to the check's request.
     */
    public static boolean isCheckRequest(MRGSMap params) {
        // Compares from the constant's side, so a null action gives false.
        return params != null && CheckIntegrationRequest.ACTION.equals(params.getFromPath("GET", "action"));
    }

    public void onResponse(MRGSMap response) {
        // One response answers every queued callback, including callbacks whose own requests are
        // still in flight.
        CheckIntegrationResult result = new CheckIntegrationResult(response);
        for (OnIntegrationInterceptor interceptor : interceptors) {
            interceptor.onIntegrationResult(result);
        }
        MRGSIntegrationCheckResult report = buildReport();
        List<Consumer<MRGSIntegrationCheckResult>> callbacks;
        synchronized (pending) {
            // Copied and cleared under the lock, then run outside it; a callback added after this
            // point waits for the next response.
            callbacks = new ArrayList<>(pending);
            pending.clear();
        }
        for (Consumer<MRGSIntegrationCheckResult> callback : callbacks) {
            if (callback != null) {
                // Each callback gets the same report object, posted to the main thread even when
                // onResponse already runs there.
                MRGSThreadUtil.invokeInUiThread(() -> callback.accept(report));
            } else {
                MRGSLog.d("MRGSIntegrationCheck:\n" + report);
            }
        }
    }

    private MRGSIntegrationCheckResult buildReport() {
        // Example: with the flag set, the results text starts
        // "MRGService{\n\tisNetworkRequestCompleted: true\n}\n", followed by each DiagnosticInfo's
        // result and a newline.
        StringBuilder results = new StringBuilder("MRGService{\n\tisNetworkRequestCompleted: ")
                .append(networkRequestCompleted).append("\n}\n");
        StringBuilder recommendations = new StringBuilder();
        StringBuilder settings = new StringBuilder();
        synchronized (DIAGNOSTICS) {
            for (DiagnosticInfo info : DIAGNOSTICS.values()) {
                results.append(info.getIntegrationResult()).append('\n');
                // Recommendations get no separator, unlike results and settings.
                recommendations.append(info.getRecommendations());
                if (info.hasSettings()) {
                    settings.append(info.getSettingsInfo()).append('\n');
                }
            }
        }
        return new MRGSIntegrationCheckResult(results.toString(), recommendations.toString(), settings.toString());
    }
}
