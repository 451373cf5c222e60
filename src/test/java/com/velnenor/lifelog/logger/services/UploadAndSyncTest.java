/*
 * Runs the logger's flush, upload and sync against a local LifelogServer, whose address reaches
 * the app through the lifelog.server system property. One test follows a flush from
 * LoggerHostService to the UploadsService request and the upload-completed broadcast. The others
 * have WeatherUtils and the sync fetch weather for a simulated GPS fix. tearDown waits on
 * DataRetriever's executor before stopping the server, so the next test starts without a running
 * sync.
 */
package com.velnenor.lifelog.logger.services;

import static com.velnenor.lifelog.logger.services.ServicesTestSupport.app;
import static com.velnenor.lifelog.logger.services.ServicesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.velnenor.lifelog.logger.LoggerHostService;
import com.velnenor.lifelog.logger.setting.UploaderUtils;
import com.velnenor.lifelog.logger.uploads.UploadsService;
import com.velnenor.lifelog.model.Weather;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.service.DataRetriever;
import com.velnenor.lifelog.service.SyncManager;
import com.velnenor.lifelog.utils.WeatherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import server.LifelogServer;

@RunWith(RobolectricTestRunner.class)
public class UploadAndSyncTest {

    private static final String UPLOAD_COMPLETED =
            "com.velnenor.lifelog.logger.intent.action.UPLOAD_COMPLETED";

    private LifelogServer mServer;

    @Before
    public void setUp() throws Exception {
        ServicesTestSupport.installApp();
        mServer = new LifelogServer();
        // start(0) lets the server pick a port; the address it returns must be set before any app
        // code reads the property.
        System.setProperty("lifelog.server", mServer.start(0));
    }

    @After
    public void tearDown() throws Exception {
        // Both receivers of UPLOAD_COMPLETED start a sync: let every sync end within this test, so
        // that none reports into the next test's application.
        ShadowLooper.idleMainLooper();
        // An empty task is submitted and awaited for at most 30 seconds; get throws
        // TimeoutException if the executor has not reached it by then, failing the test.
        ExecutorService syncs = ReflectionHelpers.getStaticField(DataRetriever.class, "sExecutor");
        syncs.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(30, TimeUnit.SECONDS);
        // Idles again so callbacks the finished sync posted to the main looper run before the
        // server stops.
        ShadowLooper.idleMainLooper();
        mServer.stop();
        System.clearProperty("lifelog.server");
    }

    /** The upload-completed broadcasts sent so far. */
    private static int uploadsCompleted() {
        int count = 0;
        // Each upload-completed broadcast must be addressed to LoggerApiReceiver by component; one
        // sent without a component throws NullPointerException here.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (UPLOAD_COMPLETED.equals(intent.getAction())) {
                assertEquals("com.velnenor.lifelog.service.LoggerApiReceiver",
                        intent.getComponent().getClassName());
                count++;
            }
        }
        return count;
    }

    @Test
    public void aFlushOfTheLoggerEndsInUploadCompleted() throws Exception {
        ServiceController<LoggerHostService> logger =
                Robolectric.buildService(LoggerHostService.class).create().startCommand(0, 1);
        // A second start command, with start id 2, on the same service instance carries the flush
        // action.
        logger.withIntent(new Intent(LoggerHostService.ACTION_FLUSH)).startCommand(0, 2);
        // The logger asks the uploads service to upload what it stored.
        final Intent[] upload = new Intent[1];
        waitFor("the upload request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent started;
                // Each poll drains the whole queue and keeps the last UploadsService intent; other
                // started services are discarded.
                while ((started = shadowOf(app()).getNextStartedService()) != null) {
                    if (started.getComponent().getClassName().equals(UploadsService.class.getName())) {
                        upload[0] = started;
                    }
                }
                return upload[0] != null;
            }
        });
        assertEquals(UploadsService.ACTION_FORCED_UPLOAD, upload[0].getAction());
        // No upload-completed broadcast may be sent before the uploads service handles the
        // request.
        assertEquals(0, uploadsCompleted());

        // The count is 1 right after startCommand, with no waiting, so the broadcast is sent
        // during the command.
        Robolectric.buildService(UploadsService.class, upload[0]).create().startCommand(0, 1);
        assertEquals(1, uploadsCompleted());
        logger.destroy();
    }

    @Test
    public void theSyncsWeatherComesFromTheServerAtMostEveryTwoHours() {
        // Without the location permission a sync gets no weather, and does not count as asked.
        whereTheWeatherIsKnown();
        assertTrue(WeatherUtils.getWeather(app(), "en").isEmpty());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // The server has two observations; the one near the fix (temperature 12.5), not the
        // distant one (25), must be chosen.
        List<Weather> weather = WeatherUtils.getWeather(app(), "en");
        assertEquals(1, weather.size());
        assertEquals(2, weather.get(0).getRainLevel());
        assertEquals(2, weather.get(0).getCloudLevel());
        assertEquals("12.5", weather.get(0).getTemperature());
        // The link carries a partner parameter the app adds.
        assertTrue(weather.get(0).getMobileLink().contains("partner="));

        // The next sync, right after, does not ask again.
        assertTrue(WeatherUtils.getWeather(app(), "en").isEmpty());
    }

    @Test
    public void theSyncAfterAnUploadStoresTheServersWeatherAndBroadcastsItsEnd() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        whereTheWeatherIsKnown();

        // (A sync of an earlier test may still end while this one runs: its listeners are not
        // this test's.)
        final boolean[] completed = new boolean[1];
        // The flag records success only, so a failed sync leaves it false and waitFor gives up
        // instead of passing.
        SyncManager.getInstance(app()).addSyncListener(new SyncManager.SyncListener() {
            @Override
            public void onSyncStarted() {
            }

            @Override
            public void onSyncCompleted(boolean success) {
                completed[0] = success;
            }
        });
        // This flush-completed broadcast is what starts the sync.
        UploaderUtils.sendActionFlushCompleted(app());
        waitFor("the end of the sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return completed[0];
            }
        });
        // Throws NullPointerException if no sync-completed broadcast was sent; an absent result
        // extra counts as false.
        assertTrue(syncCompleted().getBooleanExtra(SyncManager.EXTRA_SYNC_COMPLETED_RESULT, false));
        long now = System.currentTimeMillis();
        // The stored weather is searched from three hours before now to three hours after.
        List<Weather> stored = ContentHandlerFactory.getSyncDataHandler(app())
                .getWeather(now - TimeUnit.HOURS.toMillis(3), now + TimeUnit.HOURS.toMillis(3));
        assertEquals(1, stored.size());
        assertEquals("12.5", stored.get(0).getTemperature());
        assertEquals(2, stored.get(0).getRainLevel());
    }

    /** The sync-completed broadcast, or null. */
    private static Intent syncCompleted() {
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (SyncManager.ACTION_SYNC_COMPLETED.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** A phone with a location fix and the weather of its cell known to the server. */
    private void whereTheWeatherIsKnown() {
        LocationManager locationManager =
                (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The fix is stamped with the current time and set after the provider is enabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.33);
        here.setLongitude(18.06);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        // The weather service key this build is given, in its three encoded parts (the build's own
        // are placeholders, not Base16).
        WeatherUtils.API_KEY_PART_A = "6B6579";
        WeatherUtils.API_KEY_PART_B = "2D62";
        WeatherUtils.API_KEY_PART_C = "LWM=".getBytes();
        // Rain showers near here, sun elsewhere.
        mServer.observeWeather(59.31, 18.07, 18, 12.5);
        mServer.observeWeather(48.85, 2.35, 1, 25);
    }
}
