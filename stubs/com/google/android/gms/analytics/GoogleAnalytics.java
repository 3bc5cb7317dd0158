/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics of Google Play services
 * (play-services-analytics), which is not available here. It sends nothing anywhere: hits sent
 * through its trackers while not opted out are queued, and dispatchLocalHits() moves them to the
 * dispatched list. Both lists can be read with getQueuedHits() and getDispatchedHits().
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private static final List<Map<String, String>> sQueuedHits = new ArrayList<Map<String, String>>();
    private static final List<Map<String, String>> sDispatchedHits = new ArrayList<Map<String, String>>();

    private final Logger mLogger = new Logger();
    private boolean mAppOptOut;
    private int mLocalDispatchPeriod = 1800;

    /** Log level holder, as the library's logger. */
    public static class Logger {
        private int mLogLevel = 1;

        public void setLogLevel(int level) {
            mLogLevel = level;
        }

        public int getLogLevel() {
            return mLogLevel;
        }
    }

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public void setLocalDispatchPeriod(int seconds) {
        mLocalDispatchPeriod = seconds;
    }

    public int getLocalDispatchPeriod() {
        return mLocalDispatchPeriod;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }

    /** Moves the queued hits to the dispatched list. */
    public void dispatchLocalHits() {
        synchronized (sQueuedHits) {
            sDispatchedHits.addAll(sQueuedHits);
            sQueuedHits.clear();
        }
    }

    // Called by Tracker.send; hits are dropped while the app is opted out.
    void queueHit(Map<String, String> hit) {
        if (mAppOptOut) return;
        synchronized (sQueuedHits) {
            sQueuedHits.add(hit);
        }
    }

    /** Hits sent and not dispatched yet (a copy). */
    public static List<Map<String, String>> getQueuedHits() {
        synchronized (sQueuedHits) {
            return new ArrayList<Map<String, String>>(sQueuedHits);
        }
    }

    /** Hits moved out by dispatchLocalHits (a copy). */
    public static List<Map<String, String>> getDispatchedHits() {
        synchronized (sQueuedHits) {
            return new ArrayList<Map<String, String>>(sDispatchedHits);
        }
    }

    /** Empties both lists. */
    public static void clearHits() {
        synchronized (sQueuedHits) {
            sQueuedHits.clear();
            sDispatchedHits.clear();
        }
    }
}
