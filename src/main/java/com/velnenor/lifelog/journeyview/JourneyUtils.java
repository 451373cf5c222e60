package com.velnenor.lifelog.journeyview;

import android.graphics.Rect;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.ObjectPool;
import com.velnenor.lifelog.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A collection of generic static methods used in the Journey View.
 * Contains mainly generic methods used to create the view.
 */
public class JourneyUtils {
    public static final String DATE_FORMAT_HOURS_MINUTES_24H = "HH:mm";
    public static final String DATE_FORMAT_HOURS_MINUTES_AMPM = "h:mm a";
    public static final String DATE_FORMAT_HOURS_MINUTES_AMPM_SHORT = "h:mm";
    public static final String DATE_FORMAT_HOUR_24H = "HH:mm";
    public static final String DATE_FORMAT_HOUR_AMPM = "h a";
    public static final String DATE_FORMAT_HOUR_AMPM_SHORT = "h";

    /**
     * Alias of JourneyConfig.PIXELS_PER_HOUR, used by the conversions below.
     */
    public static final float PIXELS_PER_HOUR = JourneyConfig.PIXELS_PER_HOUR;

    /**
     * Returns a pseudorandom number in the range [min, max] (min and max included)
     * Example: rnd(0, 3, somevalue)
     * @param min the lowest value this function can return.
     * @param max the highest value this function can return.
     * @param seed the seed of the PRNG.
     * @return a pseudorandom number within [min, max]
     */
    public static int rnd(int min, int max, int seed) {
        // Example: rnd(2, 5, 9) gives range 4 and 9 % 4 = 1, so it returns 3. If max < min, min is
        // returned. seed must be non-negative: rnd(0, 3, -5) returns -1 because Java's % keeps the
        // sign.
        if (max >= min) {
            int range = max - min + 1;
            return min + (seed % range);
        } else {
            return min;
        }
    }

    /**
     * Return true with the chance of 1/n.
     * Used to create chance based on an integer random seed.
     * @param n the probability will be 1/n
     * @param seed the seed to use to generate the chance.
     * @return true or false randomly, with the probability 1/n for true.
     */
    public static boolean chance(int n, int seed) {
        // n must be non-zero, otherwise % throws ArithmeticException. Example: seed 12 with n 4
        // gives true. The 1/n rate holds only for evenly spread, non-negative seeds.
        return seed % n == 0;
    }

    /**
     * Return true with the chance of m/n.
     * Used to create chance based on an integer random seed.
     * @param m the probability will be m/n
     * @param n the probability will be m/n
     * @param seed the seed to use to generate the chance.
     * @return true or false randomly, with the probability m/n for true.
     */
    public static boolean chance(int m, int n, int seed) {
        // Example: seed 7, n 4, m 3 gives 7 % 4 = 3, which is not < 3, so false. For any m >= n
        // and a non-negative seed the result is always true.
        return seed % n < m;
    }

    /**
     * Returns a hash code for the given integer.
     * Useful for tests on whether a pseudorandom number is even/odd, >/< etc.
     * @param x the integer to get the hash code for.
     * @return an integer hash code.
     */
    public static int hash(int x) {
        // Each round XORs the high half into the low half and then multiplies, so neighbouring
        // inputs land far apart. The shifts are arithmetic (>>), so the result can be negative.
        x = ((x >> 16) ^ x) * 73244475;
        x = ((x >> 16) ^ x) * 73244475;
        x = (x >> 16) ^ x;
        return x;
    }

    /**
     * Gets the number of pixels for a specific time in this view type.
     * @param millis the time span in millis.
     * @return the number of pixels for a specific time in this view type.
     */
    public static float timeToPixels(long millis) {
        // An hour is 3,600,000 ms, so 30 minutes (1,800,000 ms) maps to 0.5 × PIXELS_PER_HOUR.
        // millis is converted to float, so pass durations, not epoch times, to keep precision.
        return (millis / (60.0f * 60.0f * 1000.0f)) * PIXELS_PER_HOUR;
    }

    /**
     * Gets the number of millis for a specific number of pixels in this view type.
     * @param pixels the number of pixels.
     * @return the number of millis corresponding to a pixel length in this view type.
     */
    public static long pixelsToTime(float pixels) {
        // Inverse of timeToPixels. The cast truncates toward zero.
        return (long) (((60.0f * 60.0f * 1000.0f * pixels) / PIXELS_PER_HOUR));
    }

    /**
     * Get a human-readable string, describing relative day of week in today's frame of reference.
     * @param time - epoch time in milliseconds describing the moment of day of the expected day
     * within or just outside of current week.
     * @return Day of the week in localized text, or special values such as "Yesterday", "Today" and
     * "Tomorrow".
     */
    public static CharSequence getRelativeWeekday(long time) {
        // The window runs from the start of yesterday to the start of the day after tomorrow, end
        // excluded. Inside it the relative string (Yesterday/Today/Tomorrow) is used. Outside it
        // the weekday name is used.
        long now = System.currentTimeMillis();

        Calendar calendar = JourneyUtils.obtainCalendar();
        calendar.setTimeInMillis(now);
        TimeUtils.setStartOfDay(calendar);
        // +2 days from the start of today is the start of the day after tomorrow. That is the
        // exclusive upper bound, even though the variable is named tomorrow.
        calendar.add(Calendar.DAY_OF_MONTH, 2);
        long tomorrow = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, -3);
        long yesterday = calendar.getTimeInMillis();
        // The calendar goes back to the pool here and must not be touched afterwards.
        JourneyUtils.recycleCalendar(calendar);

        if ((time < tomorrow) && (time >= yesterday)) {
            return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS);
        } else {
            return getWeekday(time);
        }
    }

    /**
     * Get a human-readable string, describing day of week, currently current locale settings are
     * used so far.
     * @param time - epoch time in milliseconds describing the moment of day of the expected day.
     * @return Day of the week in localized text.
     */
    public static String getWeekday(long time) {
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between callers. That class is not thread-safe.
        SimpleDateFormat calendarFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        Date date = new Date(time);
        return calendarFormat.format(date);
    }

    /**
     * Both flags stay false until setupTimeFormat runs.
     */
    private static boolean s24hTimeFormat;
    private static boolean sAmPmStringTooLong;

    /**
     * Call this method to setup the time format for the current scene. The am/pm string length
     * will be checked to see if "a" for example is too long or not.
     *
     * @param scene The scene to check with.
     */
    public static void setupTimeFormat(Scene scene) {
        // In 24h mode the method returns early and leaves sAmPmStringTooLong at its previous
        // value.
        s24hTimeFormat = DateFormat.is24HourFormat(scene.getContext());

        if (s24hTimeFormat) {
            return;
        }

        // The am/pm marker counts as too long when it is wider than half an hour on the timeline.
        float maxPixels = 0.5f * PIXELS_PER_HOUR;
        Rect textBounds = new Rect();
        Calendar calendar = obtainCalendar();
        Label label = new Label(scene, TextAppearance.CAPTION);

        boolean stringTooLong;

        // Morning time(01:00)
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        // The pooled calendar keeps whatever date it last held. Only the hour matters for the
        // am/pm marker.
        label.setText(DateFormat.format("a", calendar));
        label.getTextBounds(textBounds);
        stringTooLong = textBounds.width() > maxPixels;

        // The afternoon marker is measured only if the morning one fits. Either one being too wide
        // sets the flag.
        if (!stringTooLong) {
            // Afternoon time(13:00)
            calendar.set(Calendar.HOUR_OF_DAY, 13);
            label.setText(DateFormat.format("a", calendar));
            label.getTextBounds(textBounds);
            stringTooLong = textBounds.width() > maxPixels;
        }

        sAmPmStringTooLong = stringTooLong;

        recycleCalendar(calendar);
    }

    public static boolean is24hTimeFormat() {
        return s24hTimeFormat;
    }

    public static boolean isAmPmStringTooLong() {
        return sAmPmStringTooLong;
    }

    /**
     * Every obtainCalendar() must be paired with recycleCalendar() once the caller is done with
     * it.
     */
    public static Calendar obtainCalendar() {
        return sCalendarPool.obtain();
    }

    public static void recycleCalendar(Calendar object) {
        sCalendarPool.recycle(object);
    }

    private static final ObjectPool<Calendar> sCalendarPool = new ObjectPool<Calendar>() {
        @Override
        protected Calendar newInstance() {
            return new GregorianCalendar();
        }
    };
}
