// Stand-in for the analytics service that Analytics reports to. It keeps nothing remote: page
// views and events are only written to the log.
package com.jalvedex.sdk;

import android.content.Context;
import android.util.Log;

public final class AnalyticsTracker {
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public void start(String accountId, int dispatchPeriod, Context context) {
        Log.d("AnalyticsTracker", "start " + accountId);
    }

    public void trackPageView(String pageURL) {
        Log.d("AnalyticsTracker", "page " + pageURL);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.d("AnalyticsTracker", "event " + category + " " + action + " " + label + " " + value);
    }

    public void dispatch() {
    }

    public void stop() {
    }
}
