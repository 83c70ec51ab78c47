/*
 * Stands in for a working tracker: every override of MRGSMyTracker logs the calling function
 * through MRGSLog.function, then logs a debug message saying the tracker was not initialized, and
 * does nothing more. Arguments are ignored, so listeners are never stored, callbacks are never
 * run, and events, launches and purchases are dropped instead of queued for later delivery.
 */
package games.my.mrgs.my.tracker.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.my.tracker.MRGSMyTracker;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Map;

/**
 * Placeholder tracker used while MyTracker isn't initialized; every call only logs the problem.
 */
final class MyTrackerFake extends MRGSMyTracker {

    /**
     * One message shared by every override, so all dropped calls log the same text.
     */
    private static final String ERROR_MESSAGE = "MyTracker wasn't initialized.";

    @Override
    public void setMyTrackerListener(MRGSMyTrackerListener listener) {
        // Same two-step pattern in every method: record which function was called, then report the
        // missing initialization.
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setAttributionListener(MRGSMyTrackerAttributionListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getInstanceId(@NonNull Context context, @NonNull Consumer<String> callback) {
        // The consumer is never called, so a caller waiting for the instance id gets no answer at
        // all, not even null.
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setBufferingPeriod(int seconds) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setForcingPeriod(int seconds) {
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * Nothing is buffered, so there is nothing to send here.
     */
    @Override
    public void flush() {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void trackEvent(@NonNull String type, @NonNull Map<String, String> params) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void trackLaunchManually(@NonNull Activity activity) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setLaunchTimeout(int seconds) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void trackRegistrationEvent() {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void trackRegistrationEvent(@NonNull Map<String, String> params) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void trackLoginEvent() {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void trackLoginEvent(@NonNull Map<String, String> params) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void trackPurchaseEvent(@NonNull String skuDetails, @NonNull String purchaseData, @NonNull String dataSignature) {
        // The purchase is discarded; it is not replayed if a real tracker is installed afterwards.
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * Kept in one helper so every override logs the message at the same debug level.
     */
    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }
}
