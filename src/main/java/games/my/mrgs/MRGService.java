/*
 * Serves as the static entry point that starts the SDK: the service overloads pass either an app
 * id and secret or an MRGServiceParams object to MRGServiceImpl.service, with optional module
 * parameters and a server-data delegate. getInstance lazily creates one MRGServiceImpl shared by
 * the whole process. The static helpers cast that instance to the implementation to reach its
 * context, activity-result forwarding and cookie sending.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

public abstract class MRGService {
    private static volatile MRGService instance;

    /**
     * Double-checked locking on the volatile field: the unlocked read serves later calls, and the
     * second read under the class lock keeps concurrent first callers from building two
     * implementations.
     */
    public static MRGService getInstance() {
        MRGService localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGService.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MRGServiceImpl();
                }
            }
        }
        return localInstance;
    }

    @MainThread
    public static void service(@NonNull Context context,
                               @NonNull String appId,
                               @NonNull String appSecret) {
        // Shorter overloads fill the omitted arguments with null and chain down to the longest
        // form of their family, so only two overloads actually call into MRGServiceImpl.
        service(context, appId, appSecret, null);
    }

    @MainThread
    public static void service(@NonNull Context context,
                               @NonNull String appId,
                               @NonNull String appSecret,
                               @Nullable MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        MRGServiceImpl.service(context, appId, appSecret, serverDataDelegate);
    }

    @MainThread
    public static void service(@NonNull Context context,
                               @NonNull MRGServiceParams params) {
        service(context, params, null);
    }

    @MainThread
    public static void service(@NonNull Context context,
                               @NonNull MRGServiceParams params,
                               @Nullable List<MRGSModuleParams> moduleParams) {
        service(context, params, moduleParams, null);
    }

    @MainThread
    public static void service(@NonNull Context context,
                               @NonNull MRGServiceParams params,
                               @Nullable List<MRGSModuleParams> moduleParams,
                               @Nullable MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        MRGServiceImpl.service(context, params, moduleParams, serverDataDelegate);
    }

    @NonNull
    public static Context getAppContext() {
        // The cast holds because getInstance only ever stores an MRGServiceImpl; the same
        // reasoning covers onActivityResult and mmCookieSend below.
        return ((MRGServiceImpl) getInstance()).getContext();
    }

    @UiThread
    public static void onActivityResult(@Nullable Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        ((MRGServiceImpl) getInstance()).onActivityResultInternal(activity, requestCode, resultCode, data);
    }

    public static void mmCookieSend(@NonNull String[] cookie) {
        ((MRGServiceImpl) getInstance()).mmCookieSendInternal(cookie);
    }

    @Nullable
    public abstract Activity getCurrentActivity();

    public abstract boolean isDebuggable();

    public abstract void setHost(@Nullable String host);

    public abstract int getServerTime();

    public abstract void checkIntegration();

    public abstract void checkIntegration(@NonNull Consumer<MRGSIntegrationCheckResult> callback);

    public abstract boolean isAppActive();

    public abstract boolean isTestDevice();

    public abstract boolean isCrashReportEnabled();

    public abstract boolean isInitialized();
}
