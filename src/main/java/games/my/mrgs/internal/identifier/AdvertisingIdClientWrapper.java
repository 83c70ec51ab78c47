/*
 * Picks the advertising id client that fits the device's services. It checks Google first, then
 * Huawei, then uses Amazon.
 */
package games.my.mrgs.internal.identifier;

import games.my.mrgs.internal.identifier.advertising.AmazonAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import games.my.mrgs.internal.utils.DeviceUtils;

public final class AdvertisingIdClientWrapper {

    private AdvertisingIdClientWrapper() {}

    /**
     * Google's client where Play services are available, else Huawei's where HMS is, else
     * Amazon's.
     */
    public static IdClient getClient() {
        // Order matters: a device that has both Google and Huawei services gets Google's client.
        if (DeviceUtils.hasGoogleServices()) {
            return GoogleAdvertisingIdClient.getClient();
        }
        if (DeviceUtils.hasHuaweiServices()) {
            return HuaweiAdvertisingIdClient.getClient();
        }
        // Amazon's client is the fallback for every other device. It is returned without any check
        // that Amazon's service is there.
        return AmazonAdvertisingIdClient.INSTANCE;
    }
}
