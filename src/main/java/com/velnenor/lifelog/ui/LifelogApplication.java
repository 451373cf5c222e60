/*
 * Performs process-wide setup when the app starts. It picks one of two sets of weather API key
 * parts by comparing a fixed hex value with the SHA-256 bytes that WeatherUtils.getSignatureSHA256
 * returns for this app, and writes them into static WeatherUtils fields, so weather code reading
 * those fields depends on this onCreate having run. It then creates the analytics managers,
 * records phone source info, loads log data for internal builds, publishes the application context
 * through a static getter and registers a callback that counts started activities.
 */
package com.velnenor.lifelog.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.velnenor.lifelog.BuildConfig;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.logging.LogUtils;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.logger.debug.DebugUtils;
import com.velnenor.lifelog.utils.WeatherUtils;

import java.math.BigInteger;

/**
 * Application entry point.
 *
 */
public class LifelogApplication extends Application {
    /**
     * Holds the application context rather than an Activity, which is why the leak warning is
     * suppressed; it stays null until onCreate reaches setApplicationContext.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context sApplicationContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // BigInteger with signum 1 reads the bytes as an unsigned positive number, and %064X
        // left-pads with zeros to 64 uppercase hex digits, so leading zero bytes survive: the
        // bytes {0x0A, 0xFF} would format as 60 zeros followed by "0AFF".
        String sha256 = String.format(
                "%064X",
                new BigInteger(1, WeatherUtils.getSignatureSHA256(this))
        );

        // equalsIgnoreCase makes the comparison independent of letter case; any other value falls
        // through to the test key parts.
        if ("BC01A8CD9E5D87854F6DC4C84AED49EDC34AC196C00B89623CEA6CCBBDEA627B".equalsIgnoreCase(sha256)) {
            // Live key
            WeatherUtils.API_KEY_PART_A = getString(R.string.LIVE_APIKEY_PART_A);
            WeatherUtils.API_KEY_PART_B = "LIVE_API_KEY_PART_B_PLACEHOLDER";
            WeatherUtils.API_KEY_PART_C = BuildConfig.LIVE_API_KEY_PART_C;

        } else {
            // Test key
            WeatherUtils.API_KEY_PART_A = getString(R.string.TESTKEY_APIKEY_PART_A);
            WeatherUtils.API_KEY_PART_B = "TEST_API_KEY_PART_B_PLACEHOLDER";
            WeatherUtils.API_KEY_PART_C = BuildConfig.TESTKEY_API_KEY_PART_C;
        }

        // Analytics managers get the configured release type here, before any code in this class
        // reports events.
        Analytics.createManagers(getApplicationContext(), Config.RELEASE_TYPE);
        SourceInfo.setPhoneSourceInfo(getApplicationContext());

        ReleaseType relaseType = Config.RELEASE_TYPE;
        // isUserAMonkey keeps runs driven by the monkey test tool from loading log data.
        if (relaseType == ReleaseType.INTERNAL && !ActivityManager.isUserAMonkey()) {
            LogUtils.loadData(this);
        }

        // Until this line runs, getContext returns null, so the calls above are handed the context
        // directly.
        setApplicationContext();
        DebugUtils.setPolicies(getApplicationContext());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            // Incremented on each start and decremented on each stop, clamped at zero so an
            // unmatched stop can't drive it negative.
            private int mRunningActivities = 0;

            @Override
            public void onActivityStopped(Activity activity) {
                mRunningActivities--;
                if (mRunningActivities < 0) {
                    mRunningActivities = 0;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mRunningActivities++;
            }

            @Override
            public void onActivitySaveInstanceState(Activity act, Bundle state) {
            }

            @Override
            public void onActivityResumed(Activity act) {
            }

            @Override
            public void onActivityPaused(Activity act) {
            }

            @Override
            public void onActivityDestroyed(Activity act) {
            }

            @Override
            public void onActivityCreated(Activity act, Bundle state) {
            }

        });
    }

    private void setApplicationContext() {
        sApplicationContext = getApplicationContext();
    }

    /**
     * Returns null if called before LifelogApplication.onCreate has run.
     */
    public static Context getContext() {
        return sApplicationContext;
    }
}
