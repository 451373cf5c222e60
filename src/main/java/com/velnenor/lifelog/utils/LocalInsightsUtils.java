package com.velnenor.lifelog.utils;

import android.content.ContentValues;
import android.content.Context;

import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.sleep.SleepState;
import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.model.ActivityDataHolder;
import com.velnenor.lifelog.provider.ContentHandlerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the weekly step card and the biweekly sleep card as ContentValues rows and stores them
 * through the cards handler. The next due time for each card kind is kept in shared preferences,
 * so each period is generated once.
 */
public class LocalInsightsUtils {

    /** Minimum of minutes slept to display the sleep local insight card */
    private static final int SLEEP_INSIGHT_MIN_THRESHOLD = 2 * 60; // = 2 hours

    /** Maximum of minutes slept to display the sleep local insight card */
    private static final int SLEEP_INSIGHT_MAX_THRESHOLD = 12 * 60; // = 12hours

    /** A constant representing the total steps of the previous week. */
    public static final String STEPS_PREVIOUS_TOTAL = "steps_previous_total";

    /** A constant representing the total steps of this week. */
    public static final String STEPS_TOTAL = "steps_total";

    /** A constant representing steps taken previous week. */
    public static final String STEPS_PREVIOUS_WEEK = "steps_previous_week";

    /** A constant representing steps taken this week. */
    public static final String STEPS_THIS_WEEK = "steps_this_week";

    /** A constant representing date labels on the graph. */
    public static final String STEPS_LABELS = "steps_labels";

    /** A constant representing average sleep duration for the user. */
    public static final String SLEEP_MY = "sleep_my";

    /** A constant representing the sleep duration distribution of other users. */
    public static final String SLEEP_OTHERS = "sleep_others";

    /** A constant representing average sleep duration for others. */
    public static final String SLEEP_OTHERS_AVERAGE = "sleep_others_average";

    /** A constant representing date labels on the graph. */
    public static final String SLEEP_LABELS = "sleep_labels";

    /** A constant representing the time period the insight belongs to. */
    public static final String DATA_INTERVAL = "data_interval";

    /**
     * This enum describes all possible types of local insights
     */
    public enum Type {
        /**
         * Cards store the ordinal in their "type" column, so reordering these constants changes
         * how stored cards are read back.
         */
        WEEKLY_STEP_SUMMARY,
        MONTHLY_SLEEP_COMPARISION,
        // Used as a placeholder for undefined template types
        DEFAULT;

        /**
         * Finds the enum type for the given value
         *
         * @param id The ID of the enum member to search for
         *
         * @return Match or default value
         */
        public static Type fromValue(final int id) {
            // Matches on ordinal, not on a separate id. Any id outside the declared range falls
            // back to DEFAULT.
            for (Type type : values()) {
                if (id == type.ordinal()) {
                    return type;
                }
            }
            return DEFAULT;
        }
    }

    /**
     * Generate lifelog local insights and add them as cards to the database
     *
     * @param context
     */
    public static void generateInsights(Context context, long to) {
        DateTime now = new DateTime(to);
        // Measured from the current clock, not from to, and passed to the preference getters as
        // the earliest starting point.
        DateTime sixMonthsAgo = new DateTime().minusMonths(6);

        long earliestTimestamp = sixMonthsAgo.getMillis();
        ArrayList<ContentValues> insights = new ArrayList<>();

        DateTime next;

        // WEEKLY STEPS
        next = new DateTime(TimeUtils.getStartOfWeek(
                SharedPreferencesHelper.getNextStepsInsightTime(context, earliestTimestamp)));

        // One card per week start before now. The stored next time moves forward before the null
        // check, so a week with no steps is not tried again.
        while (next.isBefore(now)) {
            ContentValues stepValues = generateWeeklyStepsInsight(context, next.getMillis());
            next = next.plusWeeks(1);
            SharedPreferencesHelper.setNextStepsInsightTime(context, next.getMillis());
            if (stepValues != null) {
                insights.add(stepValues);
            }
        }

        // SLEEP
        next = new DateTime(SharedPreferencesHelper.getNextSleepInsightTime(context,
                earliestTimestamp)).withDayOfWeek(5).withTime(12,0,0,0);

        // In ISO numbering, day 5 is Friday, and the time is pinned to noon. An anchor in an odd
        // week moves one week later, for example Friday of week 13 becomes Friday of week 14.
        next = next.plusWeeks(isEvenWeek(next) ? 0 : 1);

        while (next.isBefore(now)) {
            ContentValues sleepValues = generateSleepInsight(context, next.getMillis());
            // advance two weeks and keep the insight on an even week
            next = next.plusWeeks(2);
            // Adding two weeks usually keeps parity, but numbering restarts at a new year. Week 52
            // of a 53-week year plus two is week 1, so it moves on to week 2.
            next = next.plusWeeks(isEvenWeek(next) ? 0 : 1);
            SharedPreferencesHelper.setNextSleepInsightTime(context, next.getMillis());
            if (sleepValues != null) {
                insights.add(sleepValues);
            }
        }

        Logger.d(LogcatCategory.LOCAL_INSIGHTS, "Adding " + insights.size()
                + " new insights");

        // All cards from this run are written in one call, even when the list is empty.
        ContentHandlerFactory.getCardsHandler(context).addCards(
                insights.toArray(new ContentValues[insights.size()]));
    }

    /**
     * Checks if the supplied date is on an even week
     */
    private static boolean isEvenWeek(DateTime date) {
        // Uses the ISO week of the week-based year, from 1 to 52 or 53.
        return date.weekOfWeekyear().get() % 2 == 0;
    }

    /**
     * Covers the 14 days before to. Days 0-6 are the previous week and days 7-13 are this week.
     * Each entry carries forward the previous day's total, so the arrays are running sums. Daily
     * steps of 100, 0 and 250 give 100, 100 and 350, and the last entry is the week total.
     */
    private static ContentValues generateWeeklyStepsInsight(Context context,
            long to) {
        final int nDaysPreviousWeek = 7;

        // plusDays moves by calendar days in the default zone, so a daylight-saving day spans 23
        // or 25 hours.
        DateTime from = new DateTime(to).minusDays(nDaysPreviousWeek * 2);
        Logger.d(LogcatCategory.LOCAL_INSIGHTS, "Generating steps insight between " + from
                + " and " + TimeUtils.parseToServerTime(to));

        List<ActivityDataHolder<PhysicalData>> pdList = ContentHandlerFactory
                .getSyncDataHandler(context).getPhysicalData(from.getMillis(), to, null);

        int[] previousWeek = new int[nDaysPreviousWeek];
        int[] thisWeek = new int[nDaysPreviousWeek];

        for (int i = 0; i < nDaysPreviousWeek * 2; i++) {
            long start = from.plusDays(i).getMillis();
            long end = from.plusDays(i + 1).getMillis();

            if (i < nDaysPreviousWeek) { // previous week
                if (i > 0) {
                    previousWeek[i] = previousWeek[i - 1];
                }
                for (ActivityDataHolder<PhysicalData> pd : pdList) {
                    PhysicalData physicalData = pd.getActivityData();
                    previousWeek[i] += DataUtils.getIncludedDataValue(
                            physicalData.getTotalStepCount(), physicalData.getStartTime(),
                            physicalData.getEndTime(), start, end);
                }
            } else { // this week
                int index = i - nDaysPreviousWeek;
                if (index > 0) {
                    thisWeek[index] = thisWeek[index - 1];
                }
                for (ActivityDataHolder<PhysicalData> pd : pdList) {
                    PhysicalData physicalData = pd.getActivityData();
                    thisWeek[index] += DataUtils.getIncludedDataValue(
                            physicalData.getTotalStepCount(), physicalData.getStartTime(),
                            physicalData.getEndTime(), start, end);
                }
            }
        }

        // check if there is no steps for this week, if no step, do not generate steps card
        int currentSteps = thisWeek[thisWeek.length - 1];
        // The caller has already advanced past this week, so a null here drops the card for good.
        if (currentSteps <= 0) {
            Logger.d(LogcatCategory.LOCAL_INSIGHTS,
                    "Zero steps this week, do not create insight");
            return null;
        }

        // The previous total may be zero, and the card is still created.
        int totalPreviousSteps = previousWeek[previousWeek.length - 1];

        JSONObject values = new JSONObject();
        JSONArray previousWeekArray = new JSONArray();
        JSONArray labelsArray = new JSONArray();
        JSONArray thisWeekArray = new JSONArray();

        // Both weeks share these labels because each previous-week day is exactly seven days
        // before the matching day. Short names follow the default locale.
        DateTime cardFromTimestamp = from.plusDays(nDaysPreviousWeek);
        for (int i = 0; i < nDaysPreviousWeek; i++) {
            String dayName = cardFromTimestamp.plusDays(i).dayOfWeek().getAsShortText();
            labelsArray.put(dayName);
        }

        for (int value : previousWeek) {
            previousWeekArray.put(value);
        }
        for (int value : thisWeek) {
            thisWeekArray.put(value);
        }

        // A failure is only logged. The card is still stored with whatever keys were put before
        // it.
        try {
            values.put(STEPS_PREVIOUS_WEEK, previousWeekArray);
            values.put(STEPS_THIS_WEEK, thisWeekArray);
            values.put(STEPS_LABELS, labelsArray);
            values.put(STEPS_TOTAL, currentSteps);
            values.put(STEPS_PREVIOUS_TOTAL, totalPreviousSteps);
            values.put(DATA_INTERVAL, createInterval(cardFromTimestamp.getMillis(),
                    to));
        } catch (JSONException e) {
            Logger.d(LogcatCategory.LOCAL_INSIGHTS, "Failed to jsonify steps data");
        }

        ContentValues contentValues = new ContentValues();
        // A fresh uuid per call, so generating the same period again adds a second card.
        contentValues.put("uuid", UUID.randomUUID().toString());
        contentValues.put("type",
                LocalInsightsUtils.Type.WEEKLY_STEP_SUMMARY.ordinal());
        contentValues.put("content_values", values.toString());

        contentValues.put("timestamp", to);

        return contentValues;
    }

    /**
     * Sums minutes asleep for each of the 14 days before to, then averages over the days that have
     * any sleep.
     */
    private static ContentValues generateSleepInsight(Context context, long to) {
        ContentValues contentValues = new ContentValues();
        DateTime from = new DateTime(to).minusDays(14);
        Logger.d(LogcatCategory.LOCAL_INSIGHTS, "Generating sleep insight between " + from
                + " and " + TimeUtils.parseToServerTime(to));

        List<ActivityDataHolder<SleepData>> sdList = ContentHandlerFactory
                .getSyncDataHandler(context).getSleepData(from.getMillis(), to);

        final int nDaysPreviousPeriod = 14;

        final int[] sleepDurationPerDay = new int[nDaysPreviousPeriod];
        for (int i = 0; i < nDaysPreviousPeriod; i++) {
            long start = from.plusDays(i).getMillis();
            long end = from.plusDays(i + 1).getMillis();
            int asleep = 0;
            for (ActivityDataHolder<SleepData> sd : sdList) {
                SleepData data = sd.getActivityData();
                long sdStart = data.getStartTime();
                long sdEnd = data.getEndTime();

                // A record wholly inside the day uses its minute total. A record crossing a day
                // edge is walked minute by minute from its start, counting only non-AWAKE states
                // that fall inside the day.
                if (sdStart >= start && sdEnd <= end) {
                    asleep += data.getMinutesSlept();
                } else if ((sdStart >= start && sdStart <= end)
                        || (sdEnd >= start && sdEnd <= end)) {
                    // one sleep state per minute, count only the minutes inside this day
                    long currentTime = data.getStartTime();
                    for (int state : data.getSleepState()) {
                        if (currentTime < start) {
                            currentTime += TimeUnit.MINUTES.toMillis(1);
                            continue;
                        } else if (currentTime >= end) {
                            break;
                        }

                        if (currentTime >= start && SleepState.valueOf(state)
                                != SleepState.AWAKE) {
                            asleep++;
                        }
                        currentTime += TimeUnit.MINUTES.toMillis(1);
                    }
                }
            }

            sleepDurationPerDay[i] = asleep;
        }

        // calculating average sleep duration per registered night
        int sum = 0;
        // Days without sleep are left out of the average. With nights of 420, 480 and 360 minutes
        // and 11 empty days, the average is 1260 / 3 = 420.
        int nNonZeroElements = 0;
        for (int i = 0; i < sleepDurationPerDay.length; i++) {
            if (sleepDurationPerDay[i] > 0) {
                sum += sleepDurationPerDay[i];
                nNonZeroElements++;
            }
        }
        int averageSleepTime;
        if (nNonZeroElements > 0) {
            // Integer division truncates toward whole minutes.
            averageSleepTime = sum / nNonZeroElements;
        } else {
            averageSleepTime = 0;
        }

        Logger.d(LogcatCategory.LOCAL_INSIGHTS, "average sleep time: "
                + TimeUtils.convertMinutesToMinutesAndHours(averageSleepTime));

        // check threshold. Do not create card if outside the thresholds.
        if (averageSleepTime <= SLEEP_INSIGHT_MIN_THRESHOLD ||
                averageSleepTime >= SLEEP_INSIGHT_MAX_THRESHOLD) {
            // Do not generate card
            return null;
        }

        /* Fixed sample data for other users.
        * average: average sleep time for other users
        * other users: integer array representing number of users belonging to that sample (0..10)
        * my sleep: average number of hours of sleep
        * */
        int[] otherUsersSleepLabTest = {0, 0, 0, 0, 3, 8, 22, 18, 5, 0, 0};
        // Fixed sample in whole hours. The labels and counts are parallel arrays and must keep the
        // same length.
        int othersSleepAverage = 6;
        int[] otherUsers = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // Truncated to whole hours, so 419 minutes gives 6.
        int mySleep = averageSleepTime / 60;

        JSONObject sleepInsightValues = new JSONObject();
        JSONArray otherUserValues = new JSONArray();
        JSONArray otherUsersLabels = new JSONArray();
        for (int value : otherUsersSleepLabTest) {
            otherUserValues.put(value);
        }
        for (int labels : otherUsers) {
            otherUsersLabels.put(labels);
        }

        try {
            sleepInsightValues.put(SLEEP_OTHERS, otherUserValues);
            sleepInsightValues.put(SLEEP_OTHERS_AVERAGE, othersSleepAverage);
            sleepInsightValues.put(SLEEP_LABELS, otherUsersLabels);
            sleepInsightValues.put(SLEEP_MY, mySleep);
            // This interval spans the full 14-day window. The step card's interval starts at its
            // second week.
            sleepInsightValues.put(DATA_INTERVAL, createInterval(from.getMillis(), to));
        } catch (JSONException e) {
            Logger.d(LogcatCategory.LOCAL_INSIGHTS, "Failed to jsonify sleep data");
        }

        contentValues.put("uuid", UUID.randomUUID().toString());
        contentValues.put("type",
                LocalInsightsUtils.Type.MONTHLY_SLEEP_COMPARISION.ordinal());
        contentValues.put("content_values", sleepInsightValues.toString());
        contentValues.put("timestamp", to);

        return contentValues;
    }

    /**
     * Formatter for local insights dates
     */
    private static final DateTimeFormatter DEFAULT_DATE_TIME_FORMATTER = DateTimeFormat
            .mediumDate();

    /**
     * Creates an interval string from the start time until the end time.
     */
    private static String createInterval(long startOfWeek, long endTime) {
        // The medium date style follows the default locale, so the string is for display only.
        String firstdayOfWeek = new DateTime(startOfWeek)
                .toString(DEFAULT_DATE_TIME_FORMATTER);
        String endDay = new DateTime(endTime)
                .toString(DEFAULT_DATE_TIME_FORMATTER);
        return firstdayOfWeek + " - " + endDay;
    }
}
