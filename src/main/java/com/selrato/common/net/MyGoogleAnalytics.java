/*
 * Sends screen views, exceptions, events and custom dimensions to Google Analytics through one
 * Tracker made from the shared GoogleAnalytics instance. The constructor turns automatic dispatch
 * off, so queued hits leave the device only when dispatch() is called. The optedIn field mirrors
 * the library's app-level opt-out and gates views and exceptions, and setOptIn keeps the two in
 * step.
 */
package com.selrato.common.net;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selrato.common.Utils;
import com.selrato.common.util.MyDebugUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class MyGoogleAnalytics {

    private String trackingId;

    private boolean optedIn = false;
    private GoogleAnalytics analytics;
    private Tracker tracker;

    public MyGoogleAnalytics(Context context, String trackingId) {
        // Opts in only when the default locale equals Locale.JAPAN and the build is not a debug
        // build; any other locale starts opted out.
        this(context, trackingId, Locale.JAPAN.equals(Locale.getDefault()) &&
                !MyDebugUtils.isDebug(context));
    }

    public MyGoogleAnalytics(Context context, String trackingId, boolean optIn) {
        this.trackingId = trackingId;
        MyDebugUtils.assertTrue(StringUtils.isNotEmpty(this.trackingId));

        analytics = GoogleAnalytics.getInstance(context);
        if (MyDebugUtils.isDebug(context)) {
            analytics.getLogger().setLogLevel(0);
        }
        // A negative period turns off periodic dispatch, so hits wait in the local store until
        // dispatch() runs.
        analytics.setLocalDispatchPeriod(-1);

        tracker = analytics.newTracker(trackingId);
        // The field is seeded with the opposite value so that the branch in setOptIn runs, which
        // means setAppOptOut is always called once with the requested state.
        optedIn = !optIn;
        setOptIn(optIn);
    }

    public boolean hasOptIn() {
        return optedIn;
    }

    public void setOptIn(boolean optedIn) {
        if (this.optedIn != optedIn) {
            analytics.setAppOptOut(!optedIn);
        }
        this.optedIn = optedIn;
    }

    public void sendView(String viewName) {
        if (optedIn) {
            tracker.setScreenName(viewName);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * The description is the prefix, a colon, then the stack frames joined with newlines; the
     * exception message is not included.
     */
    public void sendException(String prefix, Throwable e, boolean fatal) {
        if (optedIn && e != null) {
            tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(prefix + ":" +
                            Utils.join("\n", (Object[]) e.getStackTrace()))
                    .setFatal(fatal)
                    .build());
        }
    }

    public void setCustomDimension(String viewName, int index, String value) {
        //Use Google Analytics Custom Dimensions & Metrics.
        tracker.setScreenName(viewName);
        tracker.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(index, value)
                .build());
    }

    public void sendEvent(String category, String action, String label, Long value) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    public void dispatch() {
        analytics.dispatchLocalHits();
    }

}
