package com.velnenor.lifelog.activityengine.engine;

import android.os.Build;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Helper class that converts between the internal sensor clock to system clock for one specific
 * sensor event listener. For a minimum error, DO NOT reuse this instance for several sensors or
 * restart the sensor over this converter multiple times.
 * <p>
 * http://developer.android.com/guide/topics/sensors/sensors_overview.html#sensors-intervals
 * The relationship between the sensor clock and the system clock is established on the first
 * event, so each respawn of the sensor should imply a new clock.
 */
public class InternalClockConverter {
    /**
     * Marks that no first event has fixed the clock relationship yet.
     */
    private static final long INVALID_TIME = -1;
    private long mSystemBaseNanos;
    private long mSensorBaseNanos;

    public InternalClockConverter() {
        mSystemBaseNanos = INVALID_TIME;
        mSensorBaseNanos = INVALID_TIME;
    }

    /**
     * Converts current timestamp to the system clock. Thread safe and locks on instance.
     *
     * @param sensorClockTimeNanos The timestamp in the internal clock of the sensor
     * @return The time in the system clock.
     */
    public synchronized long convert(long sensorClockTimeNanos) {
        // The first event pairs the wall clock with the sensor clock; later events are shifted by
        // the same offset. Example: first at sensor 5000000000 ns with wall 1000000 ms; a later
        // 5500000000 ns gives 1000500 ms.
        if (mSystemBaseNanos == INVALID_TIME) { // The first event => establish relationship
            mSystemBaseNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
            mSensorBaseNanos = sensorClockTimeNanos;
        }
        return TimeUnit.NANOSECONDS.toMillis(
                mSystemBaseNanos + (sensorClockTimeNanos - mSensorBaseNanos));
    }

    public static String getHumanReadableTime(long timestamp) {
        Locale locale = Locale.getDefault();
        // Below API 21 the default locale's format is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Locale sweLocale = Locale.forLanguageTag("sv-SE");
            if (sweLocale != null) {
                locale = sweLocale;
            }
        }
        DateFormat dateFormatter = DateFormat
                .getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, locale);
        Date date = new Date(timestamp);
        return dateFormatter.format(date);
    }
}
