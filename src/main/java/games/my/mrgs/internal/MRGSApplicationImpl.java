package games.my.mrgs.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.core.content.pm.PackageInfoCompat;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.internal.utils.ShareUtils;
import games.my.mrgs.utils.optional.BiConsumer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MRGSApplicationImpl extends MRGSApplication {

    private String sessionId = MRGS.generateUniqueId();
    private String sessionDate = today();

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static MRGServiceParams params() {
        return ((MRGServiceImpl) MRGService.getInstance()).getParams();
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    /**
     * A new local date starts a new session.
     */
    public synchronized void dateChange() {
        String date = today();
        if (!date.equals(sessionDate)) {
            sessionDate = date;
            sessionId = MRGS.generateUniqueId();
        }
    }

    @NonNull
    @Override
    public String getAppId() {
        return params() != null ? params().getAppId() : "";
    }

    @NonNull
    @Override
    public String getAppSecret() {
        return params() != null ? params().getAppSecret() : "";
    }

    @NonNull
    @Override
    public String getApplicationVersion() {
        PackageInfo info = packageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    @NonNull
    @Override
    public String getApplicationBuild() {
        PackageInfo info = packageInfo();
        return info != null ? String.valueOf(PackageInfoCompat.getLongVersionCode(info)) : "";
    }

    private static PackageInfo packageInfo() {
        try {
            Context context = MRGService.getAppContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            MRGSLog.error("MRGSApplication couldn't read the package info", e);
            return null;
        }
    }

    @Override
    public void share(@NonNull MRGSShareOptions options, @NonNull BiConsumer<MRGSShareResult, MRGSError> callback) {
        Context context = MRGService.getAppContext();
        if (ShareUtils.isShareConfigEmpty(options)) {
            callback.accept(null, new MRGSError(1, "Nothing to share: the share options are empty."));
            return;
        }
        if (!options.getFiles().isEmpty() && ShareUtils.getFileProviderAuthority(context) == null) {
            callback.accept(null, new MRGSError(2, "Files can't be shared: the app declares no androidx FileProvider."));
            return;
        }
        MRGSShareBroadcastReceiver.shareResultListener = callback;
        MRGSShareActivityProxy.start(context, options, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The receiver reports a chosen app; a chooser closed without one is reported here,
                // once.
                BiConsumer<MRGSShareResult, MRGSError> listener = MRGSShareBroadcastReceiver.shareResultListener;
                if (listener == callback) {
                    MRGSShareBroadcastReceiver.shareResultListener = null;
                    listener.accept(new ShareResultImpl(MRGSShareResult.Status.CANCELED, null), null);
                }
            }
        });
    }
}
