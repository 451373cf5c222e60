/*
 * Data items sent through the wearable layer arrive here as DATA_CHANGED intents queued as started
 * services. nextItemFor pulls them off that queue, and the tests start the matching listener
 * service by hand, as the system would. One test sends a session from the watch side and reads it
 * back from the session provider. One changes the user's profile while the logger runs and follows
 * it into the watch app's preferences. One checks which requests WearManagerService sends on a
 * plain start and on a refresh.
 */
package com.velnenor.lifelog.logger.devices;

import static com.velnenor.lifelog.logger.devices.DevicesTestSupport.app;
import static com.velnenor.lifelog.logger.devices.DevicesTestSupport.rows;
import static com.velnenor.lifelog.logger.devices.DevicesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.wearable.WearableListenerService;
import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.activityengine.wear.DataSender;
import com.velnenor.lifelog.logger.LoggerHostService;
import com.velnenor.lifelog.logger.connecteddevices.wear.WearListenerService;
import com.velnenor.lifelog.logger.provider.SessionContract;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.logger.wear.WearManagerService;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.wear.utils.WearSharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The phone's side of the Android Wear sync. */
@RunWith(RobolectricTestRunner.class)
public class WearSyncTest {

    private static final long MINUTE = 60_000L;

    @Before
    public void setUp() {
        DevicesTestSupport.installApp();
    }

    /** The next data item the wearable layer handed to the given listener service, if any. */
    private static Intent nextItemFor(Class<?> listener) {
        // Consumes the started-service queue as it goes: intents with another action or for
        // another listener are discarded, so a later call for a different listener will not see
        // them.
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (WearableListenerService.DATA_CHANGED_ACTION.equals(intent.getAction())
                    && listener.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        // Returns null once the queue is empty, so callers loop or poll until the item they want
        // arrives.
        return null;
    }

    @Test
    public void aSessionTheWatchSendsIsStored() {
        // Ten minutes ago, rounded down to a whole minute.
        long start = (System.currentTimeMillis() / MINUTE - 10) * MINUTE;
        SourceInfo watchInfo = SourceInfo.createConnectedDeviceSourceInfo("Watch", "watch-1",
                SourceInfo.ConnectedDeviceType.ANDROID_WEAR);
        String watch = watchInfo.toJSON();
        Session walk = new Session(ActivityType.WALK, watch, start, start + 2 * MINUTE, -1);
        // 150 steps spread over the session's whole two minutes.
        walk.addStepContent(new StepContent(start, start + 2 * MINUTE, 150));
        // Closed before it is sent and before it is used as the expected JSON, so both strings
        // come from the same state.
        walk.close();
        // The watch app's sender
        new DataSender(app()).sendSessionToPhoneApp(null,
                new ArrayList<>(Collections.singletonList(walk.toJSON())), watch);
        // Lets the send's pending work on the main looper finish so the item is queued for the
        // listener.
        shadowOf(Looper.getMainLooper()).idle();

        Intent item = nextItemFor(WearListenerService.class);
        assertNotNull("the session item did not reach the phone's listener", item);
        // Runs the phone's listener with the item, as the system would on a data change.
        Robolectric.buildService(WearListenerService.class, item).create().startCommand(0, 1);

        // The session, with its steps, under the watch's source (the session database outlives a
        // test)
        List<String> fromTheWatch = new ArrayList<>();
        // The session database outlives a test, so rows are filtered to the watch's device id
        // instead of counting every row.
        for (String[] row : rows(SessionContract.CONTENT_URI_SESSIONS, "json", "source_info")) {
            if (watchInfo.getDeviceId().equals(SourceInfo.fromString(row[1]).getDeviceId())) {
                fromTheWatch.add(row[0]);
            }
        }
        // Exactly one row from the watch must exist, and its JSON must equal the sent JSON
        // character for character.
        assertEquals(Collections.singletonList(walk.toJSON()), fromTheWatch);
    }

    @Test
    public void aProfileChangeIsSentToTheWatch() throws Exception {
        // Weight and running step length are saved before the logger starts, so the profile it
        // sends on start already holds them.
        User user = User.getUser(app());
        user.setWeight(70f);
        user.setRunStepLength(95f);
        user.persist();
        ServiceController<LoggerHostService> logger =
                Robolectric.buildService(LoggerHostService.class).create().startCommand(0, 1);
        // Waits until the logger observes the weight URI, so the profile change below is noticed.
        waitFor("the profile observer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(app().getContentResolver())
                        .getContentObservers(UserProfileContract.CONTENT_URI_WEIGHT).isEmpty();
            }
        });
        // The profile sent at start reaches the watch first (each send runs on a thread of its
        // own, so one still on its way could arrive after the change below).
        waitFor("the first weight on the watch", weightOnTheWatch(70));

        // The user saves a new weight in the app.
        user = User.getUser(app());
        // The watch app holds 82.4 as the whole number 82, which the poll compares with ==.
        user.setWeight(82.4f);
        user.persist();

        waitFor("the new weight on the watch", weightOnTheWatch(82));
        // The stride length comes through beside the new weight: 95, taken from the running step
        // length saved earlier.
        assertEquals(95, WearSharedPreferencesHelper.getUserRunningStrideLength(app()));
        logger.destroy();
    }

    /** The watch app's listener takes each profile item that reaches it, until it holds the weight. */
    private static Callable<Boolean> weightOnTheWatch(final int weight) {
        // Each poll drains every queued item for the watch's listener. It starts that listener
        // only for profile items, drops the rest, and then checks the weight the watch app has
        // saved.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent item;
                while ((item = nextItemFor(com.velnenor.lifelog.wear.WearListenerService.class))
                        != null) {
                    if (item.getData().getPath().startsWith("/lifelog/user_profile_data")) {
                        Robolectric.buildService(com.velnenor.lifelog.wear.WearListenerService.class,
                                item).create().startCommand(0, 1);
                    }
                }
                return WearSharedPreferencesHelper.getUserWeight(app()) == weight;
            }
        };
    }

    /** The paths of the data items the watch's listener was handed. */
    private static List<String> itemsToTheWatch() {
        // Drains the queue, so a second call returns only items sent after the first.
        List<String> paths = new ArrayList<>();
        Intent item;
        while ((item = nextItemFor(com.velnenor.lifelog.wear.WearListenerService.class)) != null) {
            paths.add(item.getData().getPath());
        }
        return paths;
    }

    @Test
    public void onlyARefreshAsksTheWatchForItsData() {
        // A start with no extras: the service must send the trigger item but no retrieve request.
        ServiceController<WearManagerService> service = Robolectric.buildService(
                WearManagerService.class, new Intent(app(), WearManagerService.class)).create()
                .startCommand(0, 1);
        // Idles the main looper so the service's sends are queued before the queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> paths = itemsToTheWatch();
        assertTrue(paths.toString(), paths.contains("/lifelog/triggermicroapp"));
        assertFalse(paths.toString(), paths.contains("/lifelog/retrieve_data"));

        // What the SmartWear force refresh starts it with
        service.withIntent(new Intent(app(), WearManagerService.class)
                .putExtra("wear_service_intent_actions", 4)).startCommand(0, 2);
        // withIntent swaps the intent on the same service instance, so this is a second start,
        // startId 2, of the service that is already running.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(itemsToTheWatch().contains("/lifelog/retrieve_data"));
        service.destroy();
    }
}
