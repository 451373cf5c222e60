/*
 * Robolectric tests run the watch app from the user's switch or the phone's messages through to
 * stored counts, cards and data items sent back. A feeder thread plays the step counter: each
 * SensorEventListener2 that registers with the shadow sensor manager gets one reading of the
 * running total, then a flush-complete. walk() raises that total, lets a minute of looper time
 * pass and fires the step counter's scheduled update through the messenger its alarm carries. The
 * tests then read preferences, notifications, alarms and the started-service queue, where data
 * items show up as DATA_CHANGED intents that are handed to a listener service by hand. setUp
 * starts the feeder and tearDown must stop it before the next test begins.
 */
package com.velnenor.lifelog.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.WearableListenerService;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.stepdetector.hardware.StepsCounterIntentService;
import com.velnenor.lifelog.activityengine.wear.DataSender;
import com.velnenor.lifelog.activityengine.wear.SessionStringHolder;
import com.velnenor.lifelog.wear.ui.ProgressCardActivity;
import com.velnenor.lifelog.wear.ui.RunningDetailsCardActivity;
import com.velnenor.lifelog.wear.ui.SettingsActivity;
import com.velnenor.lifelog.wear.utils.WearSharedPreferencesHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WatchAppTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's sensor manager: the step counter is added to it, and the feeder reads
     * its registered listeners.
     */
    private final ShadowSensorManager mSensors =
            shadowOf((SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE));
    private Sensor mStepCounter;
    /**
     * Written by the test thread in walk() and read by the feeder, hence volatile; it starts at
     * 1000 while the tests expect stored counts equal to the steps walked, so the app's count does
     * not simply copy the sensor total.
     */
    private volatile float mTotalSteps = 1000;
    /**
     * Cleared by tearDown to end the feeder loop; volatile so the feeder thread sees the change.
     */
    private volatile boolean mFeeding = true;
    private Thread mFeeder;

    /** The phone's side of the pair in these tests: keeps the sessions it receives. */
    public static class PhoneListener extends WearableListenerService {
        /**
         * Static because Robolectric builds a new service object for each delivery; setUp clears
         * it so a test sees only its own sessions.
         */
        static final List<SessionStringHolder> RECEIVED = new ArrayList<>();

        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            for (DataEvent event : dataEvents) {
                // Every session holder of every event is kept, so one data item carrying one
                // session leaves exactly one entry.
                RECEIVED.addAll(DataSender.getSessionHolders(event));
            }
        }
    }

    @Before
    public void setUp() {
        // A fresh step counter for each test, so the app's lookup of TYPE_STEP_COUNTER finds a
        // sensor.
        mStepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        mSensors.addSensor(mStepCounter);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PhoneListener.RECEIVED.clear();
        // The step counter sensor: each read of the step counter gets the running total (stamped
        // with the sensor clock), and a flush is completed after it.
        mFeeder = new Thread(new Runnable() {
            @Override
            public void run() {
                // Tracked by identity, so each listener object gets exactly one reading and one
                // flush over the whole test even if it compares equal to another; a listener that
                // registers again as the same object is not served again.
                Set<SensorEventListener> served =
                        Collections.newSetFromMap(new IdentityHashMap<SensorEventListener, Boolean>());
                while (mFeeding) {
                    for (SensorEventListener listener : listeners()) {
                        // Only SensorEventListener2 has onFlushCompleted, so plain listeners are
                        // never fed.
                        if (listener instanceof SensorEventListener2 && served.add(listener)) {
                            listener.onSensorChanged(SensorEventBuilder.newBuilder()
                                    .setSensor(mStepCounter)
                                    .setValues(new float[] {mTotalSteps})
                                    .setTimestamp(SystemClock.elapsedRealtimeNanos())
                                    .build());
                            ((SensorEventListener2) listener).onFlushCompleted(mStepCounter);
                        }
                    }
                    try {
                        // Polls every 5 ms for listeners the app registers on the test thread.
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        mFeeder.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        mFeeding = false;
        // Waits for the feeder to exit, so it cannot call a listener after the test has ended.
        mFeeder.join();
    }

    private List<SensorEventListener> listeners() {
        try {
            // A copy, so the loop does not walk the live list; if copying throws, an empty list is
            // returned and the next pass 5 ms later tries again.
            return new ArrayList<>(mSensors.getListeners());
        } catch (RuntimeException concurrentChange) {
            return Collections.emptyList();
        }
    }

    /** One minute passes with the given steps, then the step counter's update alarm fires. */
    private void walk(int steps) throws Exception {
        // Raised before any time passes, so every reading served from now on includes these steps.
        mTotalSteps += steps;
        // Advances the main looper's clock by a minute and runs whatever falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        ShadowAlarmManager alarms =
                shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        Intent update = null;
        // If several update alarms are scheduled, the last one listed is used.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName()
                    .equals(StepsCounterIntentService.class.getName())) {
                update = intent;
            }
        }
        assertNotNull("no step counter update scheduled", update);
        // The update runs by sending an empty message to the messenger in the alarm's intent, not
        // by starting the intent service; idle() then runs whatever that posted to the main
        // looper.
        Messenger messenger = update.getParcelableExtra(StepsCounterIntentService.KEY_MESSENGER);
        messenger.send(Message.obtain());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the started-service queue: intents with other actions are discarded, the first match
     * is returned, and null means the queue ran out.
     */
    private Intent nextStartedService(String action) {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void switchingTheAppOnCountsStepsAndSendsTheSessionsToThePhone() throws Exception {
        // Starts from off, so the click below turns the app on.
        WearSharedPreferencesHelper.setShouldServiceRun(mApp, false);
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // Drops the services started while the activity set up, so the next started service is the
        // one the click caused.
        shadowOf(mApp).clearStartedServices();

        settings.findViewById(R.id.wear_app_status).performClick();

        assertEquals("Lifelog is on",
                ((TextView) settings.findViewById(R.id.config_text)).getText().toString());
        // The click must have started WearManagerService; its intent is then used to build and
        // start that service.
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(WearManagerService.class.getName(), start.getComponent().getClassName());
        ServiceController<WearManagerService> service =
                Robolectric.buildService(WearManagerService.class, start).create().startCommand(0, 1);

        walk(90);
        assertEquals(90, WearSharedPreferencesHelper.getStepCount(mApp));

        // A second start command, with the send action, makes the running service push its
        // sessions.
        service.withIntent(new Intent("com.velnenor.lifelog.wear.intent.action.SEND_DATA_TO_HOST")
                .setPackage(mApp.getPackageName())).startCommand(0, 2);
        // Lets the send reach the listeners before the queue is searched.
        shadowOf(Looper.getMainLooper()).idle();

        Intent dataItem = nextStartedService(WearableListenerService.DATA_CHANGED_ACTION);
        assertNotNull("no data item reached the listeners", dataItem);
        // Delivers the item to PhoneListener, which fills RECEIVED.
        Robolectric.buildService(PhoneListener.class, dataItem).create().startCommand(0, 1);
        assertEquals(1, PhoneListener.RECEIVED.size());
        // The watch's session of that minute, with its steps
        JSONObject session = new JSONObject(PhoneListener.RECEIVED.get(0).mSession);
        JSONArray footsteps = session.getJSONArray("footsteps");
        // The minute's steps may be split over several footsteps entries, so they are summed; on
        // failure the message shows the whole session.
        int steps = 0;
        for (int i = 0; i < footsteps.length(); i++) {
            steps += footsteps.getJSONObject(i).getInt("steps");
        }
        assertEquals(session.toString(), 90, steps);
        service.destroy();
    }

    /**
     * Native graphics make the progress bar paint real pixels, which the fill check below counts.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRunningMinuteShowsOnTheRunningCard() throws Exception {
        // The running goal, weight and stride feed the card figures checked below.
        WearSharedPreferencesHelper.setRunningGoal(mApp, 30);
        WearSharedPreferencesHelper.setUserWeight(mApp, 70);
        WearSharedPreferencesHelper.setUserRunningStrideLength(mApp, 110);
        // Only created; no start command is sent in this test.
        ServiceController<WearManagerService> service = Robolectric.buildService(
                WearManagerService.class, new Intent(mApp, WearManagerService.class)).create();

        // One minute at 170 steps, the running minute the cards below show.
        walk(170);

        NotificationManager notifications =
                (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The running notification is looked up under id 1, and its channel must exist as well.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertNotNull("no running notification", notification);
        assertNotNull("its channel does not exist",
                notifications.getNotificationChannel(notification.getChannelId()));
        // The first wearable page carries the details card; that page's display intent opens
        // RunningDetailsCardActivity.
        Notification details =
                new NotificationCompat.WearableExtender(notification).getPages().get(0);
        Intent card = shadowOf(new NotificationCompat.WearableExtender(details).getDisplayIntent())
                .getSavedIntent();
        RunningDetailsCardActivity activity =
                Robolectric.buildActivity(RunningDetailsCardActivity.class, card).setup().get();
        // 170 steps of 110 cm; 170 steps a minute for 70 kg burn 13 kcal in that minute
        assertEquals("187 m", text(activity, R.id.running_data));
        assertEquals("13 kcal", text(activity, R.id.calories_data));
        // The 30-minute goal shows as "0:30 h".
        assertEquals("0:30 h", text(activity, R.id.goal_data));

        // The progress card's bar fills the share of the goal: 1 of 30 minutes is 3 %.
        Intent progressCard = shadowOf(new NotificationCompat.WearableExtender(notification)
                .getDisplayIntent()).getSavedIntent();
        ProgressBar bar = Robolectric.buildActivity(ProgressCardActivity.class, progressCard)
                .setup().get().findViewById(R.id.progressBarToday);
        // The laid-out bar is drawn into a bitmap of its own size.
        Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        int filled = 0;
        // Counts the columns of the middle row painted exactly in running pink.
        for (int x = 0; x < drawn.getWidth(); x++) {
            if (drawn.getPixel(x, drawn.getHeight() / 2) == mApp.getColor(R.color.running_pink)) {
                filled++;
            }
        }
        // One pixel of slack either way: a 300 px bar must have 8 to 10 pink columns.
        assertEquals(bar.getWidth() * 0.03f, filled, 1f);
        service.destroy();
    }

    @Test
    public void theDateChangeAlarmStartsANewDayAfterMidnight() throws Exception {
        ServiceController<WearManagerService> service = Robolectric.buildService(
                WearManagerService.class, new Intent(mApp, WearManagerService.class)).create();
        walk(90);
        assertEquals(90, WearSharedPreferencesHelper.getStepCount(mApp));

        // Finds the scheduled alarm whose intent has the date change action; the last match is
        // used.
        ShadowAlarmManager.ScheduledAlarm dateChange = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager)
                mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ("com.velnenor.lifelog.wear.intent.action.DATE_CHANGE_ALARM".equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                dateChange = alarm;
            }
        }
        assertNotNull("no date change alarm", dateChange);
        // Half a minute into the next day
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 29);
        // Compared in whole seconds, since Calendar.getInstance() keeps the current milliseconds.
        assertEquals(midnight.getTimeInMillis() / 1000, dateChange.triggerAtTime / 1000);

        // Fires the alarm directly; once the looper idles, the day's step count must be back to 0.
        dateChange.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, WearSharedPreferencesHelper.getStepCount(mApp));
        service.destroy();
    }

    /** Hands the next data item the listeners got to the watch's listener service. */
    private void deliverToWatch() {
        // Runs pending main-looper work, so the sent item has reached the listeners.
        shadowOf(Looper.getMainLooper()).idle();
        Intent item = nextStartedService(WearableListenerService.DATA_CHANGED_ACTION);
        assertNotNull("no data item reached the listeners", item);
        // Items sent here must be addressed to the watch's WearListenerService.
        assertEquals(WearListenerService.class.getName(), item.getComponent().getClassName());
        Robolectric.buildService(WearListenerService.class, item).create().startCommand(0, 1);
    }

    @Test
    public void theGoalsThePhoneSendsAreKeptOnTheWatch() {
        // Steps 8000, walking 60 and running 45, each checked against its own preference after
        // delivery.
        new DataSender(mApp).sendUsersGoalToMicroApp(8000, 60, 45, null);
        deliverToWatch();
        assertEquals(8000, WearSharedPreferencesHelper.getStepsGoal(mApp));
        assertEquals(60, WearSharedPreferencesHelper.getWalkingGoal(mApp));
        assertEquals(45, WearSharedPreferencesHelper.getRunningGoal(mApp));
    }

    @Test
    public void aStopFromThePhoneSwitchesTheAppOff() {
        // Starts as on, so the false read afterwards comes from the stop message, which must also
        // stop WearManagerService.
        WearSharedPreferencesHelper.setShouldServiceRun(mApp, true);
        new DataSender(mApp).sendStopMicroApp(null);
        deliverToWatch();
        assertEquals(false, WearSharedPreferencesHelper.shouldServiceRun(mApp));
        assertEquals(WearManagerService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
