/*
 * Starts LoggerHostService under Robolectric, with location permission granted and GPS enabled,
 * feeds it fixes through ShadowLocationManager and checks what it stores. For a walk, it expects a
 * physical-data row in OfflineProvider and a session row in the session provider. A second test
 * checks that a logger started for another user requests no locations. The logger works off the
 * test thread, so the tests wait with LoggerTestSupport.waitFor and read stored rows with rows().
 * The order matters: start the service, wait for the first location request, change the activity,
 * feed fixes, and then end the activity.
 */
package com.velnenor.lifelog.logger;

import static com.velnenor.lifelog.logger.LoggerTestSupport.app;
import static com.velnenor.lifelog.logger.LoggerTestSupport.grantLocation;
import static com.velnenor.lifelog.logger.LoggerTestSupport.rows;
import static com.velnenor.lifelog.logger.LoggerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserManager;

import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.logger.provider.OfflineProvider;
import com.velnenor.lifelog.logger.provider.SessionContract;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class LocationLoggingTest {

    private LocationManager mLocationManager;
    private ShadowLocationManager mShadowLocationManager;

    @Before
    public void setUp() {
        // The app is installed before the location permission is granted to it.
        LoggerTestSupport.installApp();
        grantLocation();
        mLocationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        mShadowLocationManager = shadowOf(mLocationManager);
        // Both the location switch and the GPS provider are turned on, so the logger's GPS request
        // can be made.
        mShadowLocationManager.setLocationEnabled(true);
        mShadowLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * The elapsed-realtime stamp is taken from the current SystemClock when the fix is built, like
     * the wall-clock time the callers pass in.
     */
    private static Location fix(double lat, double lon, float accuracy, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private ServiceController<LoggerHostService> startLogger() throws Exception {
        // Creates the service and sends one start command, with flags 0 and start id 1.
        ServiceController<LoggerHostService> controller =
                Robolectric.buildService(LoggerHostService.class).create().startCommand(0, 1);
        // Logging is on by default; with no activity engine on this device the location logger
        // starts at low power.
        waitFor("the first location request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !mShadowLocationManager.getLocationRequests(
                        LocationManager.GPS_PROVIDER).isEmpty();
            }
        });
        return controller;
    }

    @Test
    public void fixesHandedToTheFusedApiAreFilteredAndStoredWithTheWalk() throws Exception {
        ServiceController<LoggerHostService> controller = startLogger();
        LoggerHostService service = controller.get();

        long start = System.currentTimeMillis();
        // Walking raises the location power level; from then on every fix is passed on.
        service.onActivityChanged(ActivityType.WALK, null, start, "test", true);

        // One fix every 10 s, the fastest the walking request allows.
        for (int i = 0; i < 12; i++) {
            // Advances Robolectric's main-looper clock by 10 s before each fix, so the fixes
            // arrive 10 s apart.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            mShadowLocationManager.simulateLocation(
                    fix(55.6 + i * 0.00005, 13.0, 8f, System.currentTimeMillis()));
        }
        // A fix far off and 2 km inaccurate: the accuracy filter drops it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        mShadowLocationManager.simulateLocation(fix(56.6, 14.0, 2000f, System.currentTimeMillis()));
        // The current session is read by reflection, and its item count shows how many fixes it
        // received.
        final Object session = ReflectionHelpers.getField(service, "mCurrentSession");
        waitFor("the fixes in the walk", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least 13 items: all twelve fixes and the 2 km one reached the session before
                // the walk is ended.
                return ReflectionHelpers.<Integer>callInstanceMethod(session, "getItemCount") >= 13;
            }
        });

        // Switching to STILL 10 minutes after the start ends the walk, which leads to it being
        // stored.
        service.onActivityChanged(ActivityType.STILL, null, start + 600_000L, "test", true);
        waitFor("the stored walk", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The session row is written after the offline one.
                return !rows(SessionContract.CONTENT_URI_SESSIONS, "json").isEmpty();
            }
        });

        // Exactly one stored physical activity, of WALK type.
        List<String[]> walks = rows(OfflineProvider.URI_PHYSICAL_DATA, "activity_type", "locations");
        assertEquals(1, walks.size());
        assertEquals(ActivityType.WALK.getActivityType(), walks.get(0)[0]);
        JSONArray locations = new JSONArray(walks.get(0)[1]);
        // Between 1 and 12 locations are stored, and none has an accuracy of 500 or more, so the
        // 2000 m fix was not kept.
        assertTrue(locations.length() > 0 && locations.length() <= 12);
        for (int i = 0; i < locations.length(); i++) {
            assertTrue(locations.getJSONObject(i).getDouble("accuracy") < 500);
        }
        List<String[]> sessions = rows(SessionContract.CONTENT_URI_SESSIONS, "json");
        assertEquals(1, sessions.size());
        // The session's JSON carries the walk's latitudes.
        assertTrue(sessions.get(0)[0].contains("55.6"));
        controller.destroy();
    }

    @Test
    public void aLoggerStartedForAnotherUserRequestsNoLocations() throws Exception {
        UserManager users = (UserManager) app().getSystemService(Context.USER_SERVICE);
        // Gives the current user serial number 10 instead of the primary user's 0.
        shadowOf(users).setSerialNumberForUser(Process.myUserHandle(), 10);
        ServiceController<LoggerHostService> controller =
                Robolectric.buildService(LoggerHostService.class).create().startCommand(0, 1);
        // The check of the logging switches runs on this single thread and starts the loggers
        // from the main looper.
        ExecutorService checks = ReflectionHelpers.getStaticField(LoggerHostService.class,
                "sCheckEnabledExecutor");
        checks.submit(new Callable<Void>() {
            @Override
            public Void call() {
                return null;
            }
        }).get();
        // Then runs what the check posted to the main looper, so any logger start would have
        // happened before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // No GPS request was made for this user.
        assertTrue(mShadowLocationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        controller.destroy();
    }
}
