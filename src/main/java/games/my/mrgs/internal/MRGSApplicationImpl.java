package games.my.mrgs.internal;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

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
        return info != null ? String.valueOf(info.getLongVersionCode()) : "";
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
}
