/*
 * Stand-in for MyTracker's config (see MyTracker): keeps what it is given.
 */
package com.my.tracker;

public final class MyTrackerConfig {
    private volatile boolean defaultVendorAppPackage;
    private volatile boolean trackingLocationEnabled;
    private volatile int bufferingPeriod;
    private volatile int forcingPeriod;
    private volatile int launchTimeout;
    private volatile String proxyHost;

    MyTrackerConfig() {
    }

    public MyTrackerConfig setDefaultVendorAppPackage() {
        defaultVendorAppPackage = true;
        return this;
    }

    public MyTrackerConfig setTrackingLocationEnabled(boolean enabled) {
        trackingLocationEnabled = enabled;
        return this;
    }

    public MyTrackerConfig setBufferingPeriod(int bufferingPeriod) {
        this.bufferingPeriod = bufferingPeriod;
        return this;
    }

    public MyTrackerConfig setForcingPeriod(int forcingPeriod) {
        this.forcingPeriod = forcingPeriod;
        return this;
    }

    public MyTrackerConfig setLaunchTimeout(int launchTimeout) {
        this.launchTimeout = launchTimeout;
        return this;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public MyTrackerConfig setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        return this;
    }
}
