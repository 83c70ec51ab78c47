package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

public abstract class MRGSDevice {
    private static volatile MRGSDevice instance;

    public static MRGSDevice getInstance() {
        MRGSDevice localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSDevice.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DeviceImpl();
                }
            }
        }
        return localInstance;
    }

    public interface Callback {
        void callback(MRGSMap sendDictionary);
    }

    /**
     * A Consumer of the id too, so that a lambda passed to getOpenUDID takes this form.
     */
    public interface CallbackOpenUDID extends Consumer<String> {
        void result(String openUDID);

        @Override
        default void accept(String openUDID) {
            result(openUDID);
        }
    }

    public interface MRGSGoogleAccountListener {
        void onGoogleAccountReceived(String accountName);
    }

    public interface AdvertisingIdCallback {
        void onSuccess(String advertisingId);

        void onFailure(Exception exception);
    }

    public interface OnVendorIdCallback {
        void onSuccess(String vendorId);

        void onFailure(Exception exception);
    }

    public void getOpenUDID(Consumer<String> callback) {
        getOpenUDID((CallbackOpenUDID) callback::accept);
    }

    public abstract void getOpenUDID(CallbackOpenUDID callback);

    public abstract void getSendDictionary(Callback callback);

    public abstract int getStatusBarHeight();

    public abstract int getApplicationWidth();

    public abstract int getApplicationHeight();

    public abstract int getScreenWidth();

    public abstract int getScreenHeight();

    public abstract float getScreenDpiX();

    public abstract float getScreenDpiY();

    public abstract float getScreenScaleDensity();

    public abstract String getName();

    public abstract String getModel();

    public abstract String getPlatform();

    public abstract String getSystemName();

    public abstract String getSystemVersion();

    public abstract String getMacAddressWiFiMD5();

    public abstract String getMacAddressWiFi();

    public abstract String getBuildSerial();

    public abstract void getGoogleAccountAsync(Activity activity, MRGSGoogleAccountListener listener);

    public abstract String getAndroidId();

    public abstract int getReachability();

    public abstract String getCarrier();

    public abstract String getTimeZone();

    public abstract String getLanguage();

    public abstract String getCountry();

    public abstract void getGeoIpInfo(BiConsumer<MRGSGeoIpInfo, MRGSError> callback);

    public abstract String getHwMemoryUse();

    public abstract String getHwMemoryMax();

    public abstract String getAdvertisingId();

    public abstract boolean isAdvertisingIdSet();

    public abstract void retrieveGoogleAdvertisingId(AdvertisingIdCallback callback);

    public abstract void getAdvertisingId(Context context, AdvertisingIdCallback callback);

    public abstract void getVendorId(Context context, OnVendorIdCallback callback);

    public abstract boolean hasVendorId();

    public abstract boolean isRooted();

    public abstract void openApplicationDetailsSettings(Context context);
}
