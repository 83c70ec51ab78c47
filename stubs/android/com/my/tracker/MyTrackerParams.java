/*
 * Stand-in for MyTracker's user params (see MyTracker): keeps what it is given.
 */
package com.my.tracker;

public final class MyTrackerParams {
    private volatile String mrgsAppId;
    private volatile String mrgsUserId;
    private volatile String mrgsId;
    private volatile String customUserId;

    MyTrackerParams() {
    }

    public String getMrgsAppId() {
        return mrgsAppId;
    }

    public MyTrackerParams setMrgsAppId(String mrgsAppId) {
        this.mrgsAppId = mrgsAppId;
        return this;
    }

    public String getMrgsUserId() {
        return mrgsUserId;
    }

    public MyTrackerParams setMrgsUserId(String mrgsUserId) {
        this.mrgsUserId = mrgsUserId;
        return this;
    }

    public String getMrgsId() {
        return mrgsId;
    }

    public MyTrackerParams setMrgsId(String mrgsId) {
        this.mrgsId = mrgsId;
        return this;
    }

    public String getCustomUserId() {
        return customUserId;
    }

    public MyTrackerParams setCustomUserId(String customUserId) {
        this.customUserId = customUserId;
        return this;
    }
}
