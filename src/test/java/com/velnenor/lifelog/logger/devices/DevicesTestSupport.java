/*
 * Static helpers the device tests share. installApp repeats the application's own start-up so the
 * logger finds its analytics managers and a phone source info, and it must run before any logger
 * service is built. Waiting and row reading are handed on unchanged to LoggerTestSupport.
 */
package com.velnenor.lifelog.logger.devices;

import android.app.Application;
import android.net.Uri;

import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.logger.LoggerTestSupport;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

/** Setting up the app as its Application does, waiting for the logger's threads, reading rows. */
final class DevicesTestSupport {

    /**
     * Holds only static members and is never instantiated.
     */
    private DevicesTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What LifelogApplication.onCreate sets up for the logger. */
    static void installApp() {
        // Managers for the release build type, the same call the application makes at start.
        Analytics.createManagers(app(), Config.RELEASE_TYPE);
        // Robolectric's device has no ANDROID_ID; the phone gets one.
        SourceInfo.setPhoneSourceInfo("phone-1", "", "robolectric", "robolectric");
    }

    /** Runs the main looper until the condition holds; the logger's other threads run freely. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        LoggerTestSupport.waitFor(what, condition);
    }

    /** The rows of a table, each as the values of the given columns. */
    static List<String[]> rows(Uri uri, String... columns) {
        return LoggerTestSupport.rows(uri, columns);
    }
}
