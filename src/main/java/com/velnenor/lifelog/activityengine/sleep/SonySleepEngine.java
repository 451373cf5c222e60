/*
 * Singleton engine that turns sensor samples into detected sleep periods. start() sets an inexact
 * repeating wake-up alarm that broadcasts ACTION_SAMPLE every five minutes, and starts the sleep
 * receiver and the alarm detector. Both of those, and the two samplers, report back through
 * onSleepInputSampled. Each triggered wake-up sample closes the span that began at the previous
 * wake-up. TimeHelper caps that span to the allowed night window, and it is reported only if it
 * lasts 2 to 14 hours. Every sample is also forwarded to the input listener, and in internal
 * builds it is appended to a per-sensor file.
 */
package com.velnenor.lifelog.activityengine.sleep;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.velnenor.lifelog.activityengine.analytics.google.CharacterSetUtils;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.engine.TimestampFormatter;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.activityengine.sleep.receiver.AlarmDetector;
import com.velnenor.lifelog.activityengine.sleep.receiver.SleepReceiver;
import com.velnenor.lifelog.activityengine.sleep.sampler.LuminositySensorSampler;
import com.velnenor.lifelog.activityengine.sleep.sampler.MotionSensorSampler;
import com.velnenor.lifelog.activityengine.sleep.sampler.Sampler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * The sleep module contains all elements needed to detect if a user has been sleeping. This is done
 * by collecting sensor readings during the night time, to get an overview of the user night interval,
 * which is used to determine if sleep was detected or not.
 */
public class SonySleepEngine implements SleepInputSampledListener {

    /**
     * The broadcast action that is sent as a pending intent from the {@link AlarmManager}
     */
    public static final String ACTION_SAMPLE = "com.velnenor.lifelog.activityengine.ACTION_SAMPLE";

    /**
     * The default allowed window runs from 22:00 to 08:00 and stays in force until
     * setAllowedSleepStart or setAllowedSleepEnd is called.
     */
    public static final int DEFAULT_START_HOUR = 22;

    public static final int DEFAULT_START_MINUTE = 0;

    public static final int DEFAULT_END_HOUR = 8;

    public static final int DEFAULT_END_MINUTE = 0;

    /**
     * Reusing this request code with FLAG_UPDATE_CURRENT in start() gives the same broadcast
     * PendingIntent each time rather than a new one.
     */
    private static final int REQUEST_CODE_SAMPLE = 666;

    /**
     * The alarm repeat interval is five minutes; because the alarm is inexact, the system may
     * shift or batch deliveries.
     */
    private static final long INTERVAL_TIME = TimeUnit.MINUTES.toMillis(5);

    /**
     * Sentinel meaning no wake-up has been seen since start or the last stop, so the first wake-up
     * only records its time.
     */
    private static final long NO_TIME = -1;

    /**
     * A single thread keeps appends to each debug file in submission order and keeps file I/O off
     * the caller's thread; it is shared by all uses.
     */
    private final static ExecutorService sDebugFileExecutor = Executors.newSingleThreadExecutor();

    @SuppressLint("StaticFieldLeak")
    private static SonySleepEngine sInstance = null;

    private final AlarmManager mAlarmManager;

    private final Context mContext;

    private final SleepReceiver mSleepReceiver;

    private final AlarmDetector mAlarmDetector;

    /**
     * Created in start() and cancelled in stop(); it stays null until the first start().
     */
    private PendingIntent mAlarmIntent;

    private SleepInputSampledListener mSleepInputSampledListener;

    private SleepDetectedListener mSleepDetectedListener;

    /**
     * Guards start() and stop(), both synchronized, so repeated calls do not register the alarm or
     * the receivers twice.
     */
    private boolean mIsStarted = false;

    /**
     * Time of the previous wake-up event; each candidate sleep period runs from this value to the
     * next wake-up.
     */
    private long mLastWakeUpTime = NO_TIME;

    private int mStartHour = DEFAULT_START_HOUR;

    private int mStartMinute = DEFAULT_START_MINUTE;

    private int mEndHour = DEFAULT_END_HOUR;

    private int mEndMinute = DEFAULT_END_MINUTE;

    private SonySleepEngine(final Context context) {
        // The application context is stored so the static singleton outlives any Activity it was
        // created from.
        mContext = context.getApplicationContext();

        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // Both samplers get this engine as their listener, so their readings arrive in
        // onSleepInputSampled.
        final Sampler motionSensorSampler = new MotionSensorSampler(mContext, this);
        final Sampler luminositySensorSampler = new LuminositySensorSampler(mContext, this);
        mSleepReceiver = new SleepReceiver(
                this, motionSensorSampler, luminositySensorSampler);

        mAlarmDetector = new AlarmDetector(mContext, this);
    }

    /**
     * @return the instance of the sleep engine
     */
    public static SonySleepEngine getInstance(final Context context) {
        // Locking on the class means concurrent first calls create exactly one instance; the
        // context passed on any later call is ignored.
        synchronized (SonySleepEngine.class) {
            if (sInstance == null) {
                sInstance = new SonySleepEngine(context);
            }
            return sInstance;
        }
    }

    public void setSleepInputSampledListener(
            final SleepInputSampledListener sleepInputSampledListener) {
        mSleepInputSampledListener = sleepInputSampledListener;
    }

    public void setSleepDetectedListener(SleepDetectedListener sleepDetectedListener) {
        mSleepDetectedListener = sleepDetectedListener;
    }

    /**
     * Only hour and minute are kept, so seconds are dropped; the new value applies from the next
     * wake-up calculation.
     */
    public void setAllowedSleepStart(final LocalTime startTime) {
        Logger.d(LogcatCategory.SLEEP_DETECTOR, "Setting sleep start time: " + startTime);
        mStartHour = startTime.getHourOfDay();
        mStartMinute = startTime.getMinuteOfHour();
    }

    public void setAllowedSleepEnd(final LocalTime endTime) {
        Logger.d(LogcatCategory.SLEEP_DETECTOR, "Setting sleep end time: " + endTime);
        mEndHour = endTime.getHourOfDay();
        mEndMinute = endTime.getMinuteOfHour();
    }

    /**
     * Starts the sleep module to detect when a user has slept using different sensors and services.
     * <p>
     * To get the data that was collected and/or the state of the module see {@link #mSleepInputSampledListener}
     * and {@link #mSleepDetectedListener}
     */
    public synchronized void start() {
        if (!mIsStarted) {
            // First delivery is due immediately (the current elapsedRealtime), and
            // ELAPSED_REALTIME_WAKEUP lets the alarm wake the device.
            mAlarmIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_SAMPLE,
                    new Intent(ACTION_SAMPLE), PendingIntent.FLAG_UPDATE_CURRENT);
            mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(), INTERVAL_TIME, mAlarmIntent);
            mSleepReceiver.start(mContext);
            mAlarmDetector.start();
            mIsStarted = true;
        }
    }

    public synchronized void stop() {
        if (mIsStarted) {
            mAlarmIntent.cancel();
            mAlarmDetector.stop();
            mSleepReceiver.stop(mContext);
            mIsStarted = false;
            // Clearing the last wake-up stops a sleep period from spanning a stop/start gap.
            mLastWakeUpTime = NO_TIME;
        }
    }

    @Override
    public void onSleepInputSampled(final long start, final SensorType sensorType, final float value) {
        // Example with the default 22:00–08:00 window: a wake-up at 23:30 followed by one at 07:10
        // the next day passes through uncapped and is reported as 7h40m.
        if (isWakeUpEvent(sensorType, value)) {
            Logger.d(LogcatCategory.SLEEP_DETECTOR,
                    "Wake up event detected " + TimestampFormatter.toIso8601(start));
            if (mLastWakeUpTime != NO_TIME) {
                try {
                    final TimePeriod times = TimeHelper.capStartAndEndTimes(
                            mStartHour, mStartMinute, mEndHour, mEndMinute, mLastWakeUpTime, start);
                    final long duration = times.getDuration();
                    // Both bounds are inclusive. TimeHelper returns (0,0) for spans outside the
                    // window, and its zero duration is rejected here by the 2-hour minimum.
                    if (duration < TimeHelper.MIN_SLEEP_DURATION
                            || duration > TimeHelper.MAX_SLEEP_DURATION) {
                        Logger.d(LogcatCategory.SLEEP_DETECTOR, "invalid duration: " + duration);
                    } else if (mSleepDetectedListener != null) {
                        mSleepDetectedListener.onSleepDetected(times.getStart(), times.getEnd());
                    }
                } catch (IllegalArgumentException exception) {
                    Logger.d(LogcatCategory.SLEEP_DETECTOR,
                            "Exception when calculating times: ", exception);
                    Logger.toAnalytics("Sleep calculation failed " + exception.getMessage());
                }
            }
            // This is updated on every wake-up, even when the period was rejected or threw, so the
            // next period always starts at the latest wake-up.
            mLastWakeUpTime = start;
        }

        // All samples are forwarded, including LIGHT and non-triggered values that never count as
        // wake-ups.
        if (mSleepInputSampledListener != null) {
            mSleepInputSampledListener.onSleepInputSampled(start, sensorType, value);
        }

        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            // The file is named after the sensor type, and each entry is the local date-time
            // followed by the value.
            storeDataAsFile(mContext, sensorType.name(), new LocalDateTime(start) + " " + value);
        }
    }

    /**
     * Determines if an event is a wake up event.
     *
     * @param sensorType    the sensor type
     * @param sensorValue   the sensor value
     * @return true if it is a wake up event
     */
    private boolean isWakeUpEvent(final SensorType sensorType, final float sensorValue) {
        // Only the TRIGGERED value 0 can mark a wake-up; the float value is compared against the
        // int.
        if (sensorValue == NormalizedValue.TRIGGERED.value()) {
            switch (sensorType) {
                case USER_PRESENT:
                case ALARM:
                case MOTION:
                case CHARGING:
                case SCREEN:
                    return true;
                // LIGHT falls through to here, so light readings never end a sleep period.
                default:
                    break;
            }
        }
        return false;
    }

    private static void storeDataAsFile(final Context context,
                                        final String fileName, final String data) {
        sDebugFileExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(context.getExternalCacheDir(), fileName);
                    // The existence check must happen before opening, because append mode creates
                    // the file; a comma separates entries, with none before the first.
                    boolean exists = file.exists();
                    try (OutputStream os = new FileOutputStream(file, true)) {
                        if (exists) {
                            os.write(',');
                        }
                        os.write(data.getBytes(CharacterSetUtils.getUTF8CharSet()));
                    }
                } catch (IOException e) {
                    Logger.e("Failed to save data to file : " + e.getMessage());
                }
            }
        });
    }
}
