/*
 * Reads heart-rate and stress readings from two content-provider sources, MoveProvider and
 * OfflineProvider, and combines them. Each read builds one timestamp-range selection and runs it
 * against the matching table of each source through ContentHelper.queryAllTemplate. Each row is
 * mapped with the static extract methods. Range reads join the two result lists, while the
 * last-reading lookup tries OfflineProvider first and falls back to MoveProvider. The stats method
 * aggregates both sources, and the delete and oldest-time methods cover all four tables through
 * the one ContentResolver taken at construction.
 */
package com.velnenor.lifelog.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.velnenor.lifelog.logger.provider.OfflineProvider;
import com.velnenor.lifelog.model.HeartRateData;
import com.velnenor.lifelog.model.HeartRateStats;
import com.velnenor.lifelog.model.StressData;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Body metric data access combining the online and the offline providers.
 */
public class DefaultBodyMetricsHandler implements BodyMetricHandler {
    private final Context mContext;

    /**
     * Shared by every query and delete in this class; fetched once in the constructor so each call
     * reuses it.
     */
    private final ContentResolver mContentResolver;

    /**
     * Read as minutes through TimeUnit.MINUTES, so a stats request spanning at most 600,000 ms is
     * widened before querying.
     */
    private static final long MIN_HR_SEARCH_TIME_SPAN = 10;

    public DefaultBodyMetricsHandler(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * Helper method that returns the selection and selectionArgs fields
     * needed for fetching information found within the fromTime and
     * toTime.
     *
     * @param startTimeColumn is the column representing the start time.
     * @param endTimeColumn is the column representing the end time.
     * @param fromTime is the lower limit timestamp to query for.
     * @param toTime is the upper limit timestamp to query for.
     * @return a pair containing the selection first and selectionArgs second.
     */
    private static Pair<String, String[]> getRecordsWithinTimeSpanQuery(final String startTimeColumn,
            final String endTimeColumn, final long fromTime, final long toTime) {
        // Both bounds are inclusive and the values travel as ? arguments rather than being pasted
        // into the text; with "timestamp" for both columns, fromTime 1000 and toTime 2000 give
        // "timestamp >=? AND timestamp <=?" with args {"1000", "2000"}.
        String selection = startTimeColumn + " >=? AND " + endTimeColumn + " <=?";

        String[] selectionArgs = new String[] {
                String.valueOf(fromTime),
                String.valueOf(toTime)
        };

        return new Pair<>(selection, selectionArgs);
    }

    @Override
    public List<HeartRateData> getHeartRateData(long fromTime, long toTime) {
        return getHeartRateData(fromTime, toTime, "ASC");
    }

    /**
     * The result holds MoveProvider rows first, then OfflineProvider rows, each block ordered by
     * timestamp on its own; callers needing one ordering across both sources must sort the list
     * themselves.
     */
    private List<HeartRateData> getHeartRateData(long fromTime, long toTime, String sort) {
        Pair<String, String[]> recordsWithingTimeSpanQuery = getRecordsWithinTimeSpanQuery(
                "timestamp", "timestamp", fromTime, toTime);

        List<HeartRateData> combinedHeartRateData =
                getOnlineHeartRateData(recordsWithingTimeSpanQuery.first,
                        recordsWithingTimeSpanQuery.second, sort);

        // addAll writes into the list returned by the MoveProvider read, so that list must be
        // modifiable.
        combinedHeartRateData.addAll(getOfflineHeartRateData(recordsWithingTimeSpanQuery.first,
                        recordsWithingTimeSpanQuery.second, sort));

        return combinedHeartRateData;
    }

    @Override
    public HeartRateData getLastHeartRateReadingBetween(long fromTime,
            long toTime) {
        Pair<String, String[]> recordsWithingTimeSpanQuery = getRecordsWithinTimeSpanQuery(
                "timestamp", "timestamp", fromTime, toTime);
        // OfflineProvider is asked first, and MoveProvider only when it has nothing in range, so
        // an offline reading is returned even if a newer MoveProvider one exists. The limit rides
        // inside the order text, "timestamp  DESC LIMIT 1", asking for the single newest row.
        List<HeartRateData> hrDataList = getOfflineHeartRateData(
                recordsWithingTimeSpanQuery.first, recordsWithingTimeSpanQuery.second,
                " DESC LIMIT 1");
        if (hrDataList.isEmpty()) {
            hrDataList = getOnlineHeartRateData(recordsWithingTimeSpanQuery.first,
                    recordsWithingTimeSpanQuery.second, " DESC LIMIT 1");
        }

        // Null when neither source has a reading within [fromTime, toTime]; otherwise the first
        // element of whichever list answered.
        return hrDataList.size() > 0 ? hrDataList.get(0) : null;
    }

    /**
     * Reads MoveProvider's heart-rate table; sort is appended after "timestamp ", so it can carry
     * extra clauses such as a LIMIT.
     */
    private List<HeartRateData> getOnlineHeartRateData(String selection, String[] selectionArgs, String sort) {
        String orderBy = "timestamp " + sort;
        return ContentHelper.queryAllTemplate(mContentResolver,
                MoveProvider.URI_HEARTRATE_DATA,
                selection,
                selectionArgs,
                orderBy,
                new ContentHelper.RowHandler<HeartRateData>() {
                    @Override
                    public HeartRateData extractRowData(Cursor cursor) {
                        return extractHeartRateData(cursor);
                    }
                });
    }

    /**
     * Same as the MoveProvider read but against OfflineProvider's heart-rate table.
     */
    private List<HeartRateData> getOfflineHeartRateData(String selection, String[] selectionArgs, String sort) {
        String orderBy = "timestamp " + sort;
        return ContentHelper.queryAllTemplate(mContentResolver,
                OfflineProvider.URI_HEARTRATE_DATA,
                selection,
                selectionArgs,
                orderBy,
                new ContentHelper.RowHandler<HeartRateData>() {
                    @Override
                    public HeartRateData extractRowData(Cursor cursor) {
                        return extractHeartRateData(cursor);
                    }
                });
    }


    @Override
    public HeartRateStats getHeartRateAvgMinMax(long fromTime, long toTime) {
        long noOfItems = 0;
        long sum = 0;
        // min starts at Integer.MAX_VALUE and max at -1 so the first reading replaces both.
        int min = Integer.MAX_VALUE;
        int max = -1;
        int hr = -1;
        // Example: fromTime 1,000,000 and toTime 1,300,000 span 300,000 ms, which is not above
        // 600,000, so the window becomes 700,000 to 1,600,000. A span of exactly ten minutes is
        // widened too, and the widened bounds are what the returned stats report.
        if (toTime - fromTime <= TimeUnit.MINUTES.toMillis(MIN_HR_SEARCH_TIME_SPAN)) {
            fromTime -= TimeUnit.MINUTES.toMillis(5);
            toTime += TimeUnit.MINUTES.toMillis(5);
        }

        Pair<String, String[]> recordsWithingTimeSpanQuery = getRecordsWithinTimeSpanQuery(
                "timestamp", "timestamp", fromTime, toTime);

        // Row order does not matter here since only aggregates are kept; the OfflineProvider list
        // receives the MoveProvider rows through addAll.
        List<HeartRateData> hrDataList = getOfflineHeartRateData(recordsWithingTimeSpanQuery.first, recordsWithingTimeSpanQuery.second, "ASC");
        hrDataList.addAll(getOnlineHeartRateData(recordsWithingTimeSpanQuery.first, recordsWithingTimeSpanQuery.second, "ASC"));
        for (HeartRateData heartRateData : hrDataList) {
            hr = heartRateData.getHeartRateBPM();
            noOfItems++;
            min = Math.min(min, hr);
            max = Math.max(max, hr);
            sum += hr;
        }

        int average = -1;
        if (noOfItems > 0) {
            // Integer division truncates: readings 70, 72 and 73 sum to 215, giving 71.
            average = (int) (sum / noOfItems);
        } else {
            // With no readings, average, min and max all come back as -1, since max never leaves
            // its start value.
            min = -1;
        }
        return new HeartRateStats(average, min, max, fromTime, toTime);
    }

    @Override
    public List<StressData> getStressData(long fromTime, long toTime) {
        return getStressData(fromTime, toTime, "ASC");
    }

    /**
     * Same shape as the heart-rate range read: MoveProvider rows first, then OfflineProvider rows,
     * each block sorted on its own.
     */
    private List<StressData> getStressData(long fromTime, long toTime, String sort) {
        Pair<String, String[]> recordsWithingTimeSpanQuery = getRecordsWithinTimeSpanQuery(
                "timestamp", "timestamp", fromTime, toTime);
        
        List<StressData> combinedStressData =
                getOnlineStressData(recordsWithingTimeSpanQuery.first,
                        recordsWithingTimeSpanQuery.second, sort);

        combinedStressData.addAll(getOfflineStressData(recordsWithingTimeSpanQuery.first,
                recordsWithingTimeSpanQuery.second, sort));

        return combinedStressData;
    }
    
    /**
     * Stress rows from MoveProvider, each mapped with extractStressData.
     */
    private List<StressData> getOnlineStressData(String selection, String[] selectionArgs, String sort) {
        String orderBy = "timestamp " + sort;
        return ContentHelper.queryAllTemplate(mContentResolver,
                MoveProvider.URI_STRESS_DATA,
                selection,
                selectionArgs,
                orderBy,
                new ContentHelper.RowHandler<StressData>() {
                    @Override
                    public StressData extractRowData(Cursor cursor) {
                        return extractStressData(cursor);
                    }
                });
    }

    /**
     * Stress rows from OfflineProvider, built the same way as the MoveProvider read.
     */
    private List<StressData> getOfflineStressData(String selection, String[] selectionArgs, String sort) {
        String orderBy = "timestamp " + sort;
        return ContentHelper.queryAllTemplate(mContentResolver,
                OfflineProvider.URI_STRESS_DATA,
                selection,
                selectionArgs,
                orderBy,
                new ContentHelper.RowHandler<StressData>() {
                    @Override
                    public StressData extractRowData(Cursor cursor) {
                        return extractStressData(cursor);
                    }
                });
    }

    @Override
    public void deleteAll() {
        // A null selection removes every row of both tables in both sources, whatever its time.
        mContentResolver.delete(MoveProvider.URI_HEARTRATE_DATA, null, null);
        mContentResolver.delete(MoveProvider.URI_STRESS_DATA, null, null);
        mContentResolver.delete(OfflineProvider.URI_HEARTRATE_DATA, null, null);
        mContentResolver.delete(OfflineProvider.URI_STRESS_DATA, null, null);
    }

    @Override
    public long getOldestBodyMetricDataTime() {
        // Keeps the smallest of four lookups across heart-rate and stress tables in both sources;
        // if none reports a value below Long.MAX_VALUE, Long.MAX_VALUE is returned.
        long time = Long.MAX_VALUE;
        long tempTime = ContentHelper.getTimeForOldestValue(mContentResolver,
                OfflineProvider.URI_HEARTRATE_DATA);
        if (tempTime < time) {
            time = tempTime;
        }
        tempTime = ContentHelper.getTimeForOldestValue(mContentResolver,
                MoveProvider.URI_HEARTRATE_DATA);
        if (tempTime < time) {
            time = tempTime;
        }
        tempTime = ContentHelper.getTimeForOldestValue(mContentResolver,
                OfflineProvider.URI_STRESS_DATA);
        if (tempTime < time) {
            time = tempTime;
        }
        tempTime = ContentHelper.getTimeForOldestValue(mContentResolver,
                MoveProvider.URI_STRESS_DATA);
        if (tempTime < time) {
            time = tempTime;
        }
        return time;
    }

    /**
     * Maps the cursor's current row, so the caller must have positioned it. A null cursor gives
     * null, and a missing "timestamp" or "bpm" column throws IllegalArgumentException from
     * getColumnIndexOrThrow.
     */
    static HeartRateData extractHeartRateData(Cursor cursor) {
        HeartRateData hrData = null;
        if (cursor != null) {
            final int timeStampIndex = cursor.getColumnIndexOrThrow(
                    "timestamp");
            final int bpmIndex = cursor.getColumnIndexOrThrow(
                    "bpm");

            hrData = new HeartRateData(cursor.getLong(timeStampIndex),
                    cursor.getInt(bpmIndex));
        }

        return hrData;
    }

    /**
     * Same contract as extractHeartRateData, reading the "timestamp" and "value" columns, with the
     * value read as an int.
     */
    static StressData extractStressData(Cursor cursor) {
        StressData stressData = null;
        if (cursor != null) {
            final int timeStampIndex = cursor.getColumnIndexOrThrow(
                    "timestamp");
            final int valueIndex = cursor.getColumnIndexOrThrow(
                    "value");

            stressData = new StressData(cursor.getLong(timeStampIndex),
                    cursor.getInt(valueIndex));
        }

        return stressData;
    }
}
