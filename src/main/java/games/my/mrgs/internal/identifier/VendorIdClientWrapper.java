package games.my.mrgs.internal.identifier;

import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient;
import games.my.mrgs.internal.utils.DeviceUtils;

public final class VendorIdClientWrapper {

    private VendorIdClientWrapper() {}

    /**
     * Google's app set id where Play services are available, else Huawei's ODID.
     */
    public static IdClient getClient() {
        return DeviceUtils.hasGoogleServices() ? GoogleVendorIdClient.getClient() : HuaweiVendorIdClient.getClient();
    }
}
