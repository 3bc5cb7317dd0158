/*
 * Stand-in for com.google.android.gms.analytics.Tracker of Google Play services
 * (play-services-analytics). send() adds the hit, with the tracking id ("&tid") and the current
 * screen name ("&cd"), to the in-memory queue of GoogleAnalytics; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;
    private String mScreenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", mTrackingId);
        if (mScreenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", mScreenName);
        }
        mAnalytics.queueHit(hit);
    }
}
