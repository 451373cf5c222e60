/*
 * Sends a page view for the given location to the client analytics manager, unless a monkey test
 * run is driving the device.
 */
package com.velnenor.lifelog.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;

/**
 * {@link TrackingUtils} provides helper methods for tracking operations.
 */
public class TrackingUtils {
    public static void initAndTrackPageView(Context context, String pageLocation) {
        // isUserAMonkey is true while the monkey tool exercises the UI.
        if (!ActivityManager.isUserAMonkey()) {
            GoogleAnalyticsFactory.getManager(context, AnalyticsAccountType.CLIENT)
                    .pushAppView(pageLocation);
        }
    }
}
