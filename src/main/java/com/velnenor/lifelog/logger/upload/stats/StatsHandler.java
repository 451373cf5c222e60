package com.velnenor.lifelog.logger.upload.stats;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.velnenor.lifelog.logger.build.Build;
import com.velnenor.lifelog.logger.task.AbstractTask;
import com.velnenor.lifelog.logger.task.SerializedTaskManager;
import com.velnenor.lifelog.logger.util.TimestampFormatter;

import java.util.TimeZone;

/**
 * Stats handler class.
 */
public class StatsHandler {
    /**
     * When this build flag is false, no task manager is created and every put call does nothing.
     */
    private static final boolean STATS_ENABLED = Build.STATS_ENABLED;

    private static final String TASK_NAME = "stats-handler";

    /**
     * Stays null when stats are disabled, so insert() must check it before use.
     */
    private static volatile SerializedTaskManager sTaskManager = null;

    static {
        if (STATS_ENABLED) {
            sTaskManager = new SerializedTaskManager(TASK_NAME);
        }
    }

    /**
     * Task that performs one provider insert when sTaskManager runs it. It keeps the caller's
     * ContentValues object itself, not a copy, so callers must not change it after queueing.
     */
    private static final class StatsInsertion extends AbstractTask {
        private ContentResolver mResolver;

        private Uri mUri;

        private ContentValues mValues;

        public StatsInsertion(ContentResolver resolver, Uri uri, ContentValues values) {
            mResolver = resolver;
            mUri = uri;
            mValues = values;
        }

        @Override
        public void execute() throws InterruptedException {
            mResolver.insert(mUri, mValues);
        }
    }

    /**
     * All public put methods end here. It builds the task and hands it to sTaskManager, and it
     * drops the row when stats are disabled.
     */
    private synchronized static void insert(ContentResolver resolver, Uri uri, ContentValues values) {
        if (STATS_ENABLED) {
            StatsInsertion insertion = new StatsInsertion(resolver, uri, values);
            if (sTaskManager != null) {
                sTaskManager.execute(insertion);
            }
        }
    }

    /**
     * Put network stats.
     *
     * @param resolver the ContentResolver to use
     * @param values the values to insert
     */
    public static void putNetworkStats(ContentResolver resolver, ContentValues values) {
        insert(resolver, Stats.Network.CONTENT_URI, values);
    }

    /**
     * Add power stats with current time.
     * <p>
     * Current time will be taken from <code>System.currentTimeMillis()</code>.
     *
     * @param context the Context
     * @param status the power status
     */
    public static void putPowerStats(Context context, String status) {
        ContentResolver resolver = context.getContentResolver();
        // The timestamp is taken when this is called, not when the queued insert runs.
        putPowerStats(resolver, System.currentTimeMillis(), status);
    }

    private static void putPowerStats(ContentResolver resolver, long timeMillis, String status) {
        ContentValues values = new ContentValues();
        String timestamp = TimestampFormatter.toIso8601(timeMillis);
        values.put(Stats.Power.TIMESTAMP, timestamp);
        values.put(Stats.Power.STATUS, status);
        putPowerStats(resolver, values);
    }

    private static void putPowerStats(ContentResolver resolver, ContentValues values) {
        insert(resolver, Stats.Power.CONTENT_URI, values);
    }

    /**
     * Add debug stats.
     * <p>
     * Current time will be taken from <code>System.currentTimeMillis()</code>.
     *
     * @param context the Context
     * @param className class name
     */
    public static void putDebugStats(Context context, String className) {
        putDebugStats(context, System.currentTimeMillis(), className);
    }

    /**
     * Add debug stats.
     * <p>
     * Current time will be taken from <code>System.currentTimeMillis()</code>.
     *
     * @param context the Context
     * @param className class name
     * @param methodName method name
     */
    public static void putDebugStats(Context context, String className, String methodName) {
        putDebugStats(context, System.currentTimeMillis(), className, methodName);
    }

    /**
     * Add debug stats.
     * <p>
     * Current time will be taken from <code>System.currentTimeMillis()</code>.
     *
     * @param context the Context
     * @param className class name
     * @param methodName method name
     * @param message message
     */
    public static void putDebugStats(
            Context context, String className, String methodName, String message) {
        putDebugStats(context, System.currentTimeMillis(), className, methodName, message);
    }

    /**
     * Add debug stats
     *
     * @param context the Context
     * @param timeMillis time stamp ms
     * @param className class name
     */
    public static void putDebugStats(Context context, long timeMillis, String className) {
        // Passing null for method and message leaves both columns out of the row.
        putDebugStats(context, timeMillis, className, null, null);
    }

    /**
     * Add debug stats
     *
     * @param context the Context
     * @param timeMillis time stamp ms
     * @param className class name
     * @param methodName method name
     */
    public static void putDebugStats(Context context, long timeMillis, String className,
            String methodName) {
        putDebugStats(context, timeMillis, className, methodName, null);
    }

    /**
     * Add debug stats
     *
     * @param context the Context
     * @param timeMillis time stamp ms
     * @param className class name
     * @param methodName method name
     * @param message message
     */
    public static void putDebugStats(Context context, long timeMillis, String className,
            String methodName, String message) {
        ContentResolver resolver = context.getContentResolver();
        putDebugStats(resolver, timeMillis, className, methodName, message);
    }

    private static void putDebugStats(ContentResolver resolver, long timeMillis, String className,
            String methodName, String message) {
        ContentValues values = new ContentValues();
        String timestamp = TimestampFormatter.toIso8601(timeMillis);
        values.put(Stats.Debug.TIMESTAMP, timestamp);
        // Null arguments are skipped, not stored as explicit nulls.
        if (className != null) {
            values.put(Stats.Debug.CLASS_NAME, className);
        }
        if (methodName != null) {
            values.put(Stats.Debug.METHOD_NAME, methodName);
        }
        if (message != null) {
            values.put(Stats.Debug.MESSAGE, message);
        }
        putDebugStats(resolver, values);
    }

    private static void putDebugStats(ContentResolver resolver, ContentValues values) {
        insert(resolver, Stats.Debug.CONTENT_URI, values);
    }

    public static final class NetworkStatsBuilder {

        private ContentValues mValues;

        /**
         * Only upload ID and network type are set here. Every other column stays absent until its
         * setter is called.
         */
        public NetworkStatsBuilder(long uploadId, int networkType) {
            mValues = new ContentValues();
            mValues.put(Stats.Network.UPLOAD_ID, uploadId);
            mValues.put(Stats.Network.NETWORK_TYPE, networkType);
        }

        public NetworkStatsBuilder setStatus(int status) {
            mValues.put(Stats.Network.STATUS, status);
            return this;
        }

        /**
         * The offset is the default zone's offset at timeMs itself, so daylight saving is taken
         * into account. For example, a summer instant in a UTC+1 zone gives 7200000 ms.
         */
        public NetworkStatsBuilder setStartedTime(long timeMs) {
            TimeZone tz = TimeZone.getDefault();
            int offset = tz.getOffset(timeMs);
            String timestamp = TimestampFormatter.toIso8601(timeMs, offset);
            mValues.put(Stats.Network.DATE_STARTED, timestamp);
            return this;
        }

        public NetworkStatsBuilder setCompletedTime(long timeMs) {
            TimeZone tz = TimeZone.getDefault();
            int offset = tz.getOffset(timeMs);
            String timestamp = TimestampFormatter.toIso8601(timeMs, offset);
            mValues.put(Stats.Network.DATE_COMPLETED, timestamp);
            return this;
        }

        public NetworkStatsBuilder setTotalCount(int totalCount) {
            mValues.put(Stats.Network.TOTAL_COUNT, totalCount);
            return this;
        }

        /**
         * Accumulates across calls: addBytes(100) then addBytes(50) stores 150. The sum uses int
         * arithmetic, so it wraps past Integer.MAX_VALUE.
         */
        public NetworkStatsBuilder addBytes(int numOfBytes) {
            int totalBytes = 0;
            if (mValues.containsKey(Stats.Network.TOTAL_BYTES)) {
                totalBytes = mValues.getAsInteger(Stats.Network.TOTAL_BYTES);
                totalBytes = totalBytes + numOfBytes;
                mValues.put(Stats.Network.TOTAL_BYTES, totalBytes);
            } else {
                mValues.put(Stats.Network.TOTAL_BYTES, numOfBytes);
            }
            return this;
        }

        public NetworkStatsBuilder setIsRoaming(boolean isRoaming) {
            mValues.put(Stats.Network.IS_ROAMING, isRoaming);
            return this;
        }

        public NetworkStatsBuilder setIsMetered(boolean isMetered) {
            mValues.put(Stats.Network.IS_METERED, isMetered);
            return this;
        }

        /**
         * Writes the IDs as "[3,7,9]" for {3, 7, 9}, or "[]" for an empty array. A null array or a
         * null element throws NullPointerException. Calling this again replaces the earlier list.
         */
        public NetworkStatsBuilder setLogs(Long[] sessionEntries) {
            int size = sessionEntries.length;
            StringBuilder commaSeparatedLogs = new StringBuilder();
            commaSeparatedLogs.append("[");
            for (int i = 0; i < size; i++) {
                long id = (long)sessionEntries[i];
                commaSeparatedLogs.append(id);
                if (i < (size - 1)) {
                    commaSeparatedLogs.append(",");
                }
            }
            commaSeparatedLogs.append("]");
            mValues.put(Stats.Network.LOGS, commaSeparatedLogs.toString());
            return this;
        }

        /**
         * Returns the builder's own map, so later setter calls also change the returned values.
         */
        public ContentValues toContentValues() {
            return mValues;
        }
    }

}
