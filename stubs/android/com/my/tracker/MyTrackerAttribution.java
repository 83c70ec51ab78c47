/*
 * Stand-in for MyTracker's attribution (see MyTracker): the deep link it carries.
 */
package com.my.tracker;

public final class MyTrackerAttribution {
    private final String deeplink;

    MyTrackerAttribution(String deeplink) {
        this.deeplink = deeplink;
    }

    public String getDeeplink() {
        return deeplink;
    }
}
