package com.velnenor.lifelog.utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A cache for Calendar objects. This class provides access to shared Calendar instances, one per
 * tag and thread, recreated when the default locale changes.
 */
public class CalendarCache {
    /**
     * Calendar is mutable, so each thread gets its own map of instances instead of sharing them
     * across threads.
     */
    private static final ThreadLocal<HashMap<String, Calendar>> sCalendars =
            new ThreadLocal<HashMap<String, Calendar>>() {
                // The locale is remembered per thread, so each thread notices a default-locale
                // change on its next get.
                private final ThreadLocal<Locale> mCurrentLocale = new ThreadLocal<Locale>() {
                    @Override
                    protected Locale initialValue() {
                        return Locale.getDefault();
                    }
                };

                @Override
                protected HashMap<String, Calendar> initialValue() {
                    return new HashMap<>();
                }

                @Override
                public HashMap<String, Calendar> get() {
                    final Locale currentLocale = Locale.getDefault();
                    HashMap<String, Calendar> map;
                    // On a locale change the whole map is replaced, dropping every Calendar this
                    // thread built under the old locale.
                    if (!currentLocale.equals(mCurrentLocale.get())) {
                        mCurrentLocale.set(currentLocale);
                        map = new HashMap<>();
                        set(map);
                    } else {
                        map = super.get();
                    }
                    return map;
                }
            };

    private CalendarCache() {
        // Empty on purpose
    }

    /**
     * Get a Calendar instance associated with a tag for later use. Each tag will be associated
     * with a unique Calendar instance. The current time in UTC will be set for the provided
     * Calendar.
     *
     * @param tag The tag to identify which Calendar this is
     * @return The Calendar instance associated with this tag. The Calendar instance will be set to
     *         the current time in UTC
     */
    public static Calendar getCalendar(String tag) {
        return getCalendar(tag, System.currentTimeMillis());
    }

    /**
     * Get a Calendar instance associated with a tag for later use. Each tag will be associated with
     * a unique Calendar instance. The provided time in UTC will be set for the provided Calendar.
     *
     * @param tag The tag to identify which Calendar this is
     * @param timeInMillis The time in milliseconds
     * @return The Calendar instance associated with this tag. The Calendar instance will be set to
     *         the provided time in UTC
     */
    public static Calendar getCalendar(String tag, long timeInMillis) {
        HashMap<String, Calendar> calendars = sCalendars.get();
        Calendar calendar = calendars.get(tag);
        if (calendar == null) {
            // Calendar.getInstance() uses the default time zone and locale at the moment of
            // creation.
            calendar = Calendar.getInstance();
            calendars.put(tag, calendar);
        } else {
            //Make sure we reflect any changes in timezone in the Calendars previously created.
            TimeZone currentTimeZone = calendar.getTimeZone();
            TimeZone defaultTimeZone = TimeZone.getDefault();
            // Existing Calendars keep the zone they were created with, so the zone is checked
            // again on every call.
            if (currentTimeZone == null || !currentTimeZone.equals(defaultTimeZone)) {
                calendar.setTimeZone(defaultTimeZone);
            }
        }
        // The time is overwritten on every call. A reference held from an earlier call with the
        // same tag on the same thread changes too.
        calendar.setTimeInMillis(timeInMillis);
        return calendar;
    }

    /**
     * Get a Calendar instance associated with a class for later use. Each Class will be associated
     * with a unique Calendar instance. The current time in UTC will be set for the provided
     * Calendar.
     *
     * @param clazzTag The class object to identify which Calendar this is
     * @return The Calendar instance associated with this tag. The Calendar instance will be set to
     *         the current time in UTC
     */
    public static Calendar getCalendar(Class clazzTag) {
        return getCalendar(clazzTag, System.currentTimeMillis());
    }

    /**
     * Get a Calendar instance associated with a class for later use. Each Class will be associated
     * with a unique Calendar instance. The provided time in UTC will be set for the provided
     * Calendar.
     *
     * @param clazzTag The class object to identify which Calendar this is
     * @param timeInMillis The time in milliseconds
     * @return The Calendar instance associated with this tag. The Calendar instance will be set to
     *         the provided time in UTC
     */
    public static Calendar getCalendar(Class clazzTag, long timeInMillis) {
        // Only the simple name is used, so classes with the same simple name, or a String tag
        // equal to that name, share one Calendar.
        return getCalendar(clazzTag.getSimpleName(), timeInMillis);
    }
}
