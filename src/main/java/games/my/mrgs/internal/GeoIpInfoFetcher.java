package games.my.mrgs.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

/**
 * Asks the SDK's server for the device's geo-IP info; answers on the main thread.
 */
final class GeoIpInfoFetcher {
    private static final GeoIpInfoFetcher DEFAULT = new GeoIpInfoFetcher();

    static GeoIpInfoFetcher getDefault() {
        return DEFAULT;
    }

    void fetchGeoIpInfo(BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSMap answer = ((MRGServiceImpl) MRGService.getInstance()).request("geoIpInfo");
            final MRGSGeoIpInfo info;
            final MRGSError error;
            if (answer != null && answer.get("ip") != null) {
                info = new MRGSGeoIpInfo(String.valueOf(answer.get("ip")), String.valueOf(answer.get("country", "")));
                error = null;
            } else {
                info = null;
                error = new MRGSError(1, "Couldn't get geo-IP info" + (answer != null ? ": " + MRGSJson.stringWithMap(answer) : ""));
            }
            MRGSThreadUtil.invokeInUiThread(() -> callback.accept(info, error));
        });
    }
}
