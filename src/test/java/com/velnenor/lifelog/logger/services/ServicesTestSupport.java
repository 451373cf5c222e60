/*
 * Shared setup for the services tests: installApp clears the process-wide singletons and static
 * session lists the logger keeps, so each Robolectric application begins with fresh databases and
 * history. It then repeats the app's own startup calls. The other helpers hand waiting and table
 * reading to LoggerTestSupport, or read receivers from the shadow application.
 */
package com.velnenor.lifelog.logger.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.net.Uri;

import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.logger.provider.LogDatabaseHelper;
import com.velnenor.lifelog.logger.offline.SessionTransformer;
import com.velnenor.lifelog.logger.provider.OfflineDatabaseHelper;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.service.SyncManager;
import com.velnenor.lifelog.logger.LoggerTestSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

/** Setting up the app as its Application does, waiting for the services' threads, reading stores. */
final class ServicesTestSupport {

    private ServicesTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What LifelogApplication.onCreate sets up for the logger. */
    static void installApp() {
        // The logger's databases are held by process-wide helpers; each test starts with its own.
        ReflectionHelpers.setStaticField(LogDatabaseHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(OfflineDatabaseHelper.class, "sInstance", null);
        // So are the app's data handler and the sync manager, and the logger's session history.
        ReflectionHelpers.setStaticField(ContentHandlerFactory.class, "sMergedSyncDataHelper", null);
        ReflectionHelpers.setStaticField(SyncManager.class, "sInstance", null);
        SessionTransformer.sPhoneSessionList.clear();
        SessionTransformer.sBandSessionList.clear();
        // Called after the resets, as the app does on start; the tests' walk sessions take their
        // source from the phone source info set here.
        Analytics.createManagers(app(), Config.RELEASE_TYPE);
        SourceInfo.setPhoneSourceInfo(app());
    }

    /** Runs the main looper until the condition holds; the app's other threads run freely. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Blocks the test thread until the condition holds, throwing whatever LoggerTestSupport
        // throws when it gives up.
        LoggerTestSupport.waitFor(what, condition);
    }

    /** The receiver of the given class registered at run time, or null. */
    static BroadcastReceiver registered(Class<? extends BroadcastReceiver> type) {
        // Returns the first match in registration order; isInstance also matches subclasses of the
        // given type.
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
            if (type.isInstance(w.getBroadcastReceiver())) {
                return w.getBroadcastReceiver();
            }
        }
        return null;
    }

    /** The rows of a table, each as the values of the given columns. */
    static List<String[]> rows(Uri uri, String... columns) {
        // Reads through LoggerTestSupport, one array of the named columns' values per row.
        return LoggerTestSupport.rows(uri, columns);
    }
}
