/*
 * Collects device, screen, network, identifier and memory facts and exposes them through the
 * MRGSDevice methods it overrides. Most getters query a platform API once and keep the value in a
 * field, so later calls return the stored copy. Screen values are cached only when non-zero, and
 * display metrics only once a context is available. Slow reads (OpenUDID, /proc/meminfo, root
 * checks, advertising and vendor IDs) run off the calling thread. Advertising and vendor ID
 * callbacks are posted to the UI thread, while isRooted and getHwMemoryMax return whatever their
 * background task has stored so far. getSendDictionary gathers nearly all of these into one map
 * once the OpenUDID is known.
 */
package games.my.mrgs.internal;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DeviceImpl extends MRGSDevice {

    /**
     * Returned by both getPlatform and getSystemName, so the "platform" and "systemName" keys of
     * the send dictionary always carry the same value.
     */
    private static final String DEFAULT_SYSTEM_NAME = "Android";

    /**
     * A zero in any of these screen fields means "not read yet", so each getter retries the
     * display metrics until it gets a non-zero value.
     */
    private int applicationWidth = 0;
    private int applicationHeight = 0;
    private float screenDpiX = 0;
    private float screenDpiY = 0;
    private float screenScaledDensity = 0;
    /**
     * Lazily filled by getDisplayMetrics from the application context's resources; stays null
     * while no context is available.
     */
    private DisplayMetrics _displayMetrics = null;

    private String _androidId = null;             // Android ID for this Device
    /**
     * Null means no check has been started yet. isRooted sets it to false before launching the
     * background scan, which may later switch it to true.
     */
    private volatile Boolean isRooted = null;                   //если устройство рутовано то true иначе false
    private String _macAddress = null;
    private String _macAddressMD5 = null;
    private String _carrier = null;
    private String _model = null;
    /**
     * Written from the OpenUDID retrieval callback, which may run on another thread; volatile
     * makes the stored ID visible to later getOpenUDID calls.
     */
    private volatile String _openUDID = null;
    private volatile String _memoryMax = null;
    /**
     * Set while the background /proc/meminfo read is in flight, so repeated getHwMemoryMax calls
     * do not start a second read; cleared in the read's finally block.
     */
    private volatile boolean _memoryMaxRunning = false;
    /**
     * Process memory in MB as a decimal string; null forces getHwMemoryUse to measure again, which
     * is how updateHwMemoryUse refreshes it.
     */
    private volatile String _memoryUse = null;

    /**
     * Filled by retrieveGoogleAdvertisingId's background task. hasGoogleAdvertisingId turns true
     * only when a non-null ID was obtained, so a null result is fetched again next time.
     */
    private volatile String googleAdvertisingId;
    private volatile boolean hasGoogleAdvertisingId;

    //data for server send ============
    @Override
    public void getSendDictionary(final Callback callback) {
        // The whole map is built inside the OpenUDID callback, so the caller's callback fires only
        // after the OpenUDID lookup finishes, and on whatever thread that lookup reports on.
        MRGSLog.function();
        getOpenUDID(new CallbackOpenUDID() {
            @Override
            public void result(final String openUDID) {
                MRGSMap map = new MRGSMap();
                map.addObject("openUDID", openUDID);
                // Unlike "openUDID", this value comes synchronously from
                // OpenUDID.generateDeviceIdDefault with the current application context.
                map.addObject("udid", getDeviceIdOrUUID());
                if (DeviceUtils.hasAdvertisingId()) {
                    map.addObject("advertisingIdentifier", DeviceUtils.getAdvertisingId());
                }
                if (DeviceUtils.hasVendorId()) {
                    map.addObject("identifierForVendor", DeviceUtils.getVendorId());
                }
                map.addObject("language", getLanguage());
                map.addObject("country", getCountry());
                map.addObject("systemVersion", getSystemVersion());
                map.addObject("name", getName());
                map.addObject("model", getModel());
                map.addObject("localizedModel", getModel());
                map.addObject("systemName", getSystemName());
                // getHwMemoryMax starts its file read in the background, so on the first call this
                // entry may still be null and is filled only in later dictionaries.
                map.addObject("memoryMax", getHwMemoryMax());
                map.addObject("memoryUse", getHwMemoryUse());

                //screen info
                map.addObject("screenWidth", getScreenWidth());
                map.addObject("screenHeight", getScreenHeight());
                map.addObject("applicationWidth", getApplicationWidth());
                map.addObject("applicationHeight", getApplicationHeight());
                // The scale is sent as a constant 1; the actual density goes under "scaleDensity".
                map.addObject("screenScale", 1);
                map.addObject("scaleDensity", getScreenScaleDensity());
                map.addObject("screenDpiX", getScreenDpiX());
                map.addObject("screenDpiY", getScreenDpiY());

                map.addObject("currentTime", MRGS.timeUnix());
                map.addObject("timeZone", getTimeZone());

                map.addObject("platform", getPlatform());
                map.addObject("reachability", getReachability());
                map.addObject("carrier", getCarrier());

                //mark test devices
                if (DeviceUtils.isTestDevice()) map.addObject("testDevice", 1);
                // isRooted returns false until its background scan has found an su binary, so an
                // early dictionary can report "0" on a rooted device.
                map.addObject("jailbreak", isRooted() ? "1" : "0");
                callback.callback(map);
            }
        });
    }

    //функции для получения размеров устройства

    @Override
    public int getStatusBarHeight() {
        MRGSLog.function();
        int result = 0;
        if (getDisplayMetrics() != null) {
            // Scales a fixed 25 by the display density and rounds up, e.g. density 2.75 gives
            // ceil(68.75) = 69 pixels; without metrics the result is 0.
            result = (int) Math.ceil(25 * getDisplayMetrics().density);
        }
        return result;
    }

    @Override
    public int getApplicationWidth() {
        MRGSLog.function();
        // Cached only after a non-zero width is read, so a call made before the context exists
        // returns 0 and the next call tries again.
        if (applicationWidth == 0 && getDisplayMetrics() != null) {
            applicationWidth = getDisplayMetrics().widthPixels;
        }
        return applicationWidth;
    }

    @Override
    public int getApplicationHeight() {
        MRGSLog.function();
        // Same lazy rule as the width: a 0 here means the metrics were unavailable or reported 0,
        // and the read is repeated on the next call.
        if (applicationHeight == 0 && getDisplayMetrics() != null) {
            applicationHeight = getDisplayMetrics().heightPixels;
        }
        return applicationHeight;
    }

    @Override
    public int getScreenWidth() {
        // Screen size is reported as the application's display-metric size, so screenWidth and
        // applicationWidth in the send dictionary are equal.
        MRGSLog.function();
        //TODO: сделать отлов абсолютной ширины экрана
        return getApplicationWidth();
    }

    @Override
    public int getScreenHeight() {
        // Mirrors getScreenWidth: returns the application height from the display metrics.
        MRGSLog.function();
        //TODO: сделать отлов абсолютной высоты экрана
        return getApplicationHeight();
    }

    @Override
    public float getScreenDpiX() {
        MRGSLog.function();
        // Physical horizontal pixels per inch from DisplayMetrics.xdpi, cached once non-zero.
        if (screenDpiX == 0 && getDisplayMetrics() != null) {
            screenDpiX = getDisplayMetrics().xdpi;
        }
        return screenDpiX;
    }

    @Override
    public float getScreenDpiY() {
        MRGSLog.function();
        // Physical vertical pixels per inch from DisplayMetrics.ydpi, cached once non-zero.
        if (screenDpiY == 0 && getDisplayMetrics() != null) {
            screenDpiY = getDisplayMetrics().ydpi;
        }
        return screenDpiY;
    }

    @Override
    public float getScreenScaleDensity() {
        MRGSLog.function();
        // DisplayMetrics.scaledDensity is the density adjusted by the user's font-size setting, so
        // it can differ from the density used in getStatusBarHeight.
        if (screenScaledDensity == 0 && getDisplayMetrics() != null) {
            screenScaledDensity = getDisplayMetrics().scaledDensity;
        }
        return screenScaledDensity;
    }

    private DisplayMetrics getDisplayMetrics() {
        // Metrics are read once from the application context rather than an activity, so they
        // reflect application resources; any failure is logged and null is returned, letting
        // callers fall back to 0.
        if (_displayMetrics == null) {
            try {
                Context context = getContext();
                if (context != null) {
                    Context appContext = context.getApplicationContext();
                    if (appContext != null) {
                        _displayMetrics = appContext.getResources().getDisplayMetrics();
                    }
                }
            } catch (Throwable e) {
                Log.e("MRGSDevice", "getDisplayMetrics exception " + e.getMessage(), e);
            }
        }
        return _displayMetrics;
    }

    //функции для devices
    //для андроида name равно model
    @Override
    public String getName() {
        // Android has no separate user-visible device name here, so the name is the same string as
        // the model.
        MRGSLog.function();
        return getModel();
    }

    @Override
    public String getModel() {
        MRGSLog.function();
        if (_model == null) {
            // Joins manufacturer and model with one space, e.g. MANUFACTURER "Acme" and MODEL "X1"
            // give "Acme X1"; the pair cannot change while the process runs, so it is built once.
            _model = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return _model;
    }

    @Override
    public String getPlatform() {
        MRGSLog.function();
        return DEFAULT_SYSTEM_NAME;
    }

    @Override
    public String getSystemName() {
        MRGSLog.function();
        return DEFAULT_SYSTEM_NAME;
    }

    @Override
    public String getSystemVersion() {
        MRGSLog.function();
        //return: "1.6", "2.1", "2.2" or "2.2.1", "2.3", "2.3.3" ...
        return Build.VERSION.RELEASE;
    }

    public String getDeviceId() {
        // Returns only the cached OpenUDID; it stays null until getOpenUDID has completed at least
        // once.
        return _openUDID;
    }

    //получаем OPENUDID с кэшированием и сохранением по ссылке
    @Override
    public void getOpenUDID(final CallbackOpenUDID callback) {
        MRGSLog.function();
        Log.d("MRGSDevice", "getOpenUDID, called with callback = [" + callback + "]");

        // A cached ID is handed back synchronously on the caller's thread, while a fresh lookup
        // reports on whatever thread OpenUDID's consumer uses.
        if (_openUDID != null) {
            Log.d("MRGSDevice", "getOpenUDID, return cached result: " + _openUDID);
            callback.result(_openUDID);
            return;
        }

        Context appContext = MRGService.getAppContext();

        if (appContext == null) {
            Log.e("MRGSDevice", "Could getOpenUDID because context is null");
            // Without an application context no lookup is possible, so the callback receives null
            // and nothing is cached; a later call will try again.
            callback.result(null);
            return;
        }
        OpenUDID openUDID = OpenUDID.getInstance();
        openUDID.retrieveOpenUDID(appContext, new Consumer<String>() {
            @Override
            public void accept(String result) {
                // The result is cached exactly as delivered, so a null result leaves the cache
                // empty and the next call repeats the lookup.
                _openUDID = result;
                callback.result(result);
                // TODO: report somewhere when failed to retrieve openUDID
            }
        });


    }

    private String getDeviceIdOrUUID() {
        MRGSLog.function();
        OpenUDID openUDID = OpenUDID.getInstance();
        // Not cached here: every call asks OpenUDID.generateDeviceIdDefault with the current
        // context.
        return openUDID.generateDeviceIdDefault(getContext());
    }

    //возвраящает md5 от мак адрес
    @Override
    public String getMacAddressWiFiMD5() {
        MRGSLog.function();
        // Hashes whatever getMacAddressWiFi returns and caches it. A failure there yields "",
        // which is hashed and cached too, so later calls keep that hash.
        if (_macAddressMD5 == null) {
            String mac = getMacAddressWiFi();
            if (mac != null) {
                _macAddressMD5 = MRGS.md5(mac);
                return _macAddressMD5;
            }
        }
        return _macAddressMD5;
    }

    @Override
    public String getMacAddressWiFi() {
        MRGSLog.function();
        try {
            if (_macAddress == null) {
                WifiManager wifiMan;
                try {
                    // Any failure to obtain the Wi-Fi service (missing context or permission)
                    // returns "" without caching, so the next call retries.
                    wifiMan = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                } catch (Exception e) {
                    //если нет прав на получение мак адреса
                    return "";
                }
                // Upper-cases the reported address before caching; a null connection info or
                // address throws, which the outer catch turns into "" without caching.
                _macAddress = wifiMan.getConnectionInfo().getMacAddress().toUpperCase();
            }
            return _macAddress;
        } catch (Exception e) {
            return "";
        }

    }

    @Override
    public String getBuildSerial() {
        MRGSLog.function();
        // Returns Build.SERIAL directly; no caching or permission handling is done here.
        return Build.SERIAL;
    }

    @Override
    public void getGoogleAccountAsync(final Activity activity, final MRGSGoogleAccountListener listener) {
        MRGSLog.function();
        // The account chooser path is used only from API 24 (Build.VERSION_CODES.N) on; older
        // devices get an immediate null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            listener.onGoogleAccountReceived(null);
            return;
        }
        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        // The listener is registered before the chooser starts so the result cannot arrive unseen;
        // it removes itself once its request code comes back.
        service.registerResultListener(new OnActivityResultListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // Must equal the request code passed to startActivityForResult below; results for
                // other codes are ignored and the listener stays registered.
                if (requestCode == 10012) {
                    service.unregisterResultListener(this);
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                        listener.onGoogleAccountReceived(accountName);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        // Cancellation is reported as an empty string, distinct from the null sent
                        // on old API levels.
                        listener.onGoogleAccountReceived("");
                        MRGSLog.d("getGoogleAccountAsync user canceled account choosing");
                    }
                }
            }
        });

        //Set up variables for the choose_account Intent
        String[] accountTypes = new String[]{"com.google"};

        //открываем выбор аккаунта Google
        Intent googleIntent = AccountManager.newChooseAccountIntent(
                null,
                null,
                accountTypes,
                null,
                null,
                null,
                null
        );

        // Requires an Activity because the result is routed back through onActivityResult to the
        // listener registered above.
        activity.startActivityForResult(googleIntent, 10012);

    }

    //function returns an unique ID
    @Override
    public String getAndroidId() {
        MRGSLog.function();
        if (_androidId == null) {
            // A null ANDROID_ID is stored as "", so the lookup is not repeated and callers never
            // get null; getContext() must be non-null here or the call throws.
            _androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (_androidId == null) _androidId = "";
        }
        return _androidId;
    }

    @Override
    public int getReachability() {
        MRGSLog.function();
        return isConnected(getContext());
    }

    // 0 - offline, 1 - online, 2 - online via wifi or ethernet
    private int isConnected(Context context) {
        // Returns 0 when no network is connected, 1 when only other kinds (such as mobile) are
        // connected, and 2 when any connected network is Wi-Fi or Ethernet.
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isOnline = false;
        boolean isWifi = false;
        Network[] networks = connMgr.getAllNetworks();
        // Looks at every network, not just the active one: one connected Wi-Fi or Ethernet
        // network is enough for 2.
        for (Network network : networks) {
            NetworkInfo networkInfo = connMgr.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.isConnected()) {
                // The OR keeps isWifi true once any fast network is seen, e.g. connected mobile
                // then Wi-Fi gives 2, as does Wi-Fi then mobile.
                isWifi |= isFastInternet(networkInfo.getType());
                isOnline = true;
            }
        }
        if (!isOnline) {
            return 0;
        }
        return isWifi ? 2 : 1;
    }

    @Override
    public String getCarrier() {
        MRGSLog.function();
        if (_carrier == null) {
            try {
                TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                // Reads the SIM operator name once; any exception is logged and, like a null name,
                // ends up cached as "".
                _carrier = manager.getSimOperatorName();
            } catch (Throwable e) {
                Log.e("MRGSDevice::getCarrier", "Throwable " + e.getMessage(), e);
            }
            if (_carrier == null) {
                _carrier = "";
            }
        }
        return _carrier;
    }

    @Override
    public String getTimeZone() {
        MRGSLog.function();
        // local timezone difference to GMT in minutes
        TimeZone tz = TimeZone.getDefault();
        // Takes the offset for the current instant, so daylight saving time is included, and
        // converts milliseconds to whole minutes.
        int timeDifference = tz.getOffset(new Date().getTime()) / 1000 / 60;

        // Use locale English for correct digit characters...
        return String.format(Locale.ENGLISH, "%s%02d%02d",
                timeDifference >= 0 ? "+" : "-",
                Math.abs(timeDifference / 60),
                Math.abs(timeDifference % 60)
        );
    }

    @Override
    public String getLanguage() {
        MRGSLog.function();
        // Language code of the default locale, read fresh on every call.
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getCountry() {
        MRGSLog.function();
        String result = "";
        try {
            TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                // Tries, in order, the network country, the SIM country and finally the default
                // locale's country, stopping at the first non-empty value.
                result = manager.getNetworkCountryIso();
                if (result == null || result.length() < 1) {
                    //возвращает страну пользователя на основе sim
                    result = manager.getSimCountryIso();
                }
            }
        } catch (Throwable e) {
            Log.e("MRGSDevice::getCountry", "Throwable " + e.getMessage(), e);
        }
        if ((result == null || result.length() < 1) && Locale.getDefault() != null) {
            result = Locale.getDefault().getCountry();
        }
        // The result is upper-cased for every source and falls back to "" when all are empty or
        // null.
        return result != null ? result.toUpperCase() : "";
    }

    @Override
    public void getGeoIpInfo(final BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        MRGSLog.function();
        // A null callback fails here, before any fetch is started.
        Preconditions.checkNotNull(callback, "callback cannot be null");
        // Delegates entirely to the shared GeoIpInfoFetcher; the callback gets either info or an
        // error from it.
        GeoIpInfoFetcher.getDefault().fetchGeoIpInfo(callback);
    }

    @Override
    public String getHwMemoryUse() {
        MRGSLog.function();
        if (_memoryUse == null) {
            // A missing context or service is recorded as "0" MB rather than left null, so
            // getHwMemoryUse never returns null.
            ActivityManager activityManager = (ActivityManager) (getContext() != null ? getContext().getSystemService(Context.ACTIVITY_SERVICE) : null);
            if (activityManager == null) {  //не смог найти сервис управления активностью, считаем что мы имеем 0 ОЗУ
                _memoryUse = "0";
            } else {
                int memory = 0;
                Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                // getTotalPss is in kB and is divided by 1024, e.g. 262144 kB gives "256"; only
                // the current process ID is queried, and if several entries came back the last
                // would win.
                if (memoryInfo != null) for (Debug.MemoryInfo memoryItem : memoryInfo)
                    memory = memoryItem.getTotalPss() / 1024;
                _memoryUse = "" + memory;
            }
        }
        return _memoryUse;
    }

    public void updateHwMemoryUse() {
        // Clearing the cache first makes the background call measure afresh; until it finishes,
        // getHwMemoryUse on another thread may measure as well.
        _memoryUse = null;
        MRGSThreadUtil.invokeInBackground(this::getHwMemoryUse);
    }

    @Override
    public String getHwMemoryMax() {
        MRGSLog.function();
        // Starts at most one background read at a time and returns the current cache, which is
        // null until the first read has finished.
        if (_memoryMax == null && !_memoryMaxRunning) {
            _memoryMaxRunning = true;
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    RandomAccessFile reader = null;
                    long total = 0;
                    try {
                        reader = new RandomAccessFile("/proc/meminfo", "r");
                        long[] values = new long[4];
                        // Parses the first four lines of /proc/meminfo, each "Name: value kB"; a
                        // missing line or non-number throws and leaves total at 0.
                        for (int i = 0; i < 4; i++) {
                            String load = reader.readLine();
                            String[] args = load.split(":");
                            String value = args[1].replace("kB", "").trim();
                            values[i] = Long.parseLong(value);
                        }
                        // The first line's kB value divided by 1024 gives the total in MB, e.g.
                        // 3891284 kB gives 3800; the free figure is only logged.
                        total = values[0] / 1024;
                        long free = values[1] + values[2] + values[3];
                        free = free / 1024;
                        MRGSLog.d("total " + total + " free " + free + " rate " + (int) ((total - free) / (float) total * 100));
                    } catch (Exception ex) {
                        Log.e("MRGService", ex.getMessage(), ex);
                    } finally {
                        try {
                            if (reader != null) reader.close();
                        } catch (IOException e) {
                            Log.e("MRGService", e.getMessage(), e);
                        }
                        // Written in finally, so even a failed read caches a value ("0"), and no
                        // further reads are attempted after that.
                        _memoryMax = "" + total;
                        _memoryMaxRunning = false;
                    }
                }
            });
        }
        return _memoryMax;
    }

    @Override
    public String getAdvertisingId() {
        MRGSLog.function();
        // Returns whatever the advertising ID client wrapper currently holds, without starting a
        // lookup.
        return AdvertisingIdClientWrapper.getClient().getId();
    }

    @Override
    public boolean isAdvertisingIdSet() {
        MRGSLog.function();
        return AdvertisingIdClientWrapper.getClient().hasId();
    }

    @Override
    public void retrieveGoogleAdvertisingId(final AdvertisingIdCallback callback) {
        MRGSLog.function();

        // A previously fetched ID is returned without a new lookup, but still posted to the UI
        // thread so callers always get the callback there.
        if (hasGoogleAdvertisingId) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(googleAdvertisingId);
                }
            });
        } else {
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        IdClient client = GoogleAdvertisingIdClient.getClient();
                        // Runs on a background thread because the client's getInfo is called off
                        // the UI thread; a null ID is delivered to onSuccess but not cached.
                        googleAdvertisingId = client.getInfo(getContext()).getId();
                        hasGoogleAdvertisingId = googleAdvertisingId != null;
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(googleAdvertisingId);
                            }
                        });
                    } catch (final NoClassDefFoundError err) {
                        Log.v("MRGSDevice", "retrieveGoogleAdvertisingId failed, Google Play Services not found! Could not retrieve Advertising ID: " + err.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new ClassNotFoundException(err.getMessage(), err.getCause()));
                            }
                        });
                    } catch (final Exception ex) {
                        Log.v("MRGSDevice", "retrieveGoogleAdvertisingId, fail to retrieve Advertising ID: " + ex.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(ex);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void getAdvertisingId(final Context context, final AdvertisingIdCallback callback) {
        MRGSLog.function();
        final IdClient client = AdvertisingIdClientWrapper.getClient();
        // Uses the wrapper's cached ID when non-empty; otherwise it asks the same client in the
        // background and does not store the result here.
        final String advertisingId = client.getId();

        if (MRGSStringUtils.isNotEmpty(advertisingId)) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(advertisingId);
                }
            });
        } else {
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        String result = client.getInfo(context).getId();
                        // Normalises null or empty IDs to "", so onSuccess in the lookup path
                        // never receives null.
                        if (!MRGSStringUtils.isNotEmpty(result)) {
                            result = "";
                        }
                        final String safeResult = result;
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(safeResult);
                            }
                        });
                    } catch (final NoClassDefFoundError err) {
                        Log.v("MRGSDevice", "#getAdvertisingId failed, cause: " + err.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new ClassNotFoundException(err.getMessage(), err.getCause()));
                            }
                        });
                    } catch (final Exception ex) {
                        Log.v("MRGSDevice", "#getAdvertisingId, fail to retrieve advertising ID: " + ex.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(ex);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void getVendorId(final Context context, final OnVendorIdCallback callback) {
        MRGSLog.function();
        final IdClient client = VendorIdClientWrapper.getClient();
        // Same flow as getAdvertisingId: a non-empty cached vendor ID is returned directly,
        // otherwise it is fetched in the background.
        final String vendorId = client.getId();

        if (MRGSStringUtils.isNotEmpty(vendorId)) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(vendorId);
                }
            });
        } else {
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Unlike getAdvertisingId, the fetched vendor ID is passed on without
                        // normalising null or empty values.
                        final String vendorId = client.getInfo(context).getId();
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(vendorId);
                            }
                        });
                    } catch (final NoClassDefFoundError err) {
                        Log.v("MRGSDevice", "getVendorId failed, cause: " + err.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new ClassNotFoundException(err.getMessage(), err.getCause()));
                            }
                        });
                    } catch (final Exception ex) {
                        Log.v("MRGSDevice", "getVendorId, fail to retrieve vendor ID: " + ex.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(ex);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean hasVendorId() {
        MRGSLog.function();
        // Reports whether the vendor ID client wrapper already holds an ID; no lookup is started.
        return VendorIdClientWrapper.getClient().hasId();
    }

    //функция оценивает Rooted устройстов или нет
    @Override
    public boolean isRooted() {
        MRGSLog.function();
        // Runs the scan only once per instance. The field is set to false first, so this call and
        // any call before the scan finishes return false.
        if (isRooted == null) {
            isRooted = false;
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    // Checks, in order, the Superuser.apk file, every PATH directory and a fixed
                    // list of common directories, stopping at the first hit; the fixed list is
                    // scanned only when PATH is set.
                    if (new File("/system/app/Superuser.apk").exists()) {
                        isRooted = true;
                        return;
                    } else {
                        String envPath = System.getenv("PATH");
                        if (envPath != null) {
                            String[] paths = envPath.split(":");
                            if (isSuExists(paths)) {
                                isRooted = true;
                                return;
                            }
                            String[] commonPaths =
                                    new String[]{"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                                            "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
                            if (isSuExists(commonPaths)) {
                                isRooted = true;
                            }
                        }
                    }
                }
            });
        }
        return isRooted;
    }

    private static boolean isSuExists(String[] paths) {
        for (String path : paths) {
            // Adds a trailing slash when missing before appending "su", e.g. "/system/bin" and
            // "/system/bin/" both become "/system/bin/su".
            if (!path.endsWith("/")) {
                path += "/";
            }
            path += "su";
            File file = new File(path);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    private Context getContext() {
        // Every lookup here goes through the service's application context, which may be null
        // before the SDK is set up.
        return MRGService.getAppContext();
    }

    //открывает настройки Применений устройства для текущего Application
    @Override
    public void openApplicationDetailsSettings(Context context) {
        MRGSLog.function();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Needed because the given context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The details screen is chosen by a "package:" URI with the caller's package name, e.g.
        // "package:com.example.game".
        Uri uri = Uri.parse("package:" + context.getPackageName());
        intent.setData(uri);
        context.startActivity(intent);
    }

    private static boolean isFastInternet(int netType) {
        // Only Wi-Fi and Ethernet count as fast; every other network type, including mobile, falls
        // to false.
        switch (netType) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;
            default:
                return false;
        }
    }
}
