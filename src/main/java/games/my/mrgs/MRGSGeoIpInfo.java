package games.my.mrgs;

import androidx.annotation.NonNull;

public final class MRGSGeoIpInfo {
    private final String ip;
    private final String countryCode;

    public MRGSGeoIpInfo(@NonNull String ip, @NonNull String countryCode) {
        this.ip = ip;
        this.countryCode = countryCode;
    }

    @NonNull
    public String getIp() {
        return ip;
    }

    @NonNull
    public String getCountryCode() {
        return countryCode;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSGeoIpInfo{ip='" + ip + "', countryCode='" + countryCode + "'}";
    }
}
