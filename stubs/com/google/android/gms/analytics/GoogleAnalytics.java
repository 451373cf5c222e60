/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics (not served
 * in a form that runs with the 17.x Play services set). It keeps the settings it is given: the
 * app-level opt-out and the local dispatch period. Nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private boolean mAppOptOut;

    private int mLocalDispatchPeriod = 1800;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    /** @param dispatchPeriodInSeconds how often hits would be sent; zero or less means manual. */
    public synchronized void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        mLocalDispatchPeriod = dispatchPeriodInSeconds;
    }
}
