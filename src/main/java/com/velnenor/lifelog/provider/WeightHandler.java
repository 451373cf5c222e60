/*
 * Reads and writes weight records held by the weight ContentProvider through the Context's
 * ContentResolver. A read builds an inclusive timestamp range as a selection with string
 * arguments, queries newest first and converts each row to a WeightData. getLastWeightData limits
 * the range to the span from the account creation date to the end of yesterday and keeps the
 * newest row. A write wraps one insert in a batch, which apply sends to the provider's authority.
 */
package com.velnenor.lifelog.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Pair;

import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.provider.WeightProvider;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.model.weight.WeightData;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class WeightHandler {
    private final Context mContext;

    private final ContentResolver mContentResolver;

    /**
     * The constructor is package-private, so instances are created only within this package. The
     * resolver is captured once and used by every query and insert.
     */
    WeightHandler(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * Removes every stored weight record.
     */
    public static void deleteAll(Context context) {
        // The null selection and null arguments make the delete unconditional, and the count of
        // removed rows is discarded.
        context.getContentResolver().delete(WeightProvider.URI_WEIGHT, null, null);
    }

    /**
     * Get the most recent weight data recorded up to the end of yesterday.
     */
    public WeightData getLastWeightData(Context context) {
        String userDefinedCreatedDate;
        User user = User.getUser(context);
        userDefinedCreatedDate = user.getAccountCreatedDate();
        final List<WeightData> data;

        // The parsed account creation date is the lower bound, so records stamped before it are
        // excluded, and the end-of-yesterday upper bound excludes any stamped today.
        final long userAccountCreatedTime = TimeUtils.parseTimestring(userDefinedCreatedDate);
        final long endOfTime = TimeUtils.getEndOfYesterday();

        data = getWeightData(userAccountCreatedTime, endOfTime);
        // The list is sorted by timestamp in descending order, so index 0 is the newest record. An
        // empty range returns null.
        return !data.isEmpty() ? data.get(0) : null;
    }

    public List<WeightData> getWeightData(long startTime, long endTime) {
        Pair<String, String[]> weightByTimestamp = getRecordsWithinTimeSpanQuery(
                "timestamp",
                "timestamp",
                startTime,
                endTime);
        // Both bounds test the same column, so a record stamped exactly at startTime or endTime is
        // included.
        return getWeightData(weightByTimestamp.first, weightByTimestamp.second, "DESC");
    }

    private static Pair<String, String[]> getRecordsWithinTimeSpanQuery(String startTimeColumn,
                                                                        String endTimeColumn,
                                                                        long from,
                                                                        long to) {
        // For from=1000 and to=2000 this yields "timestamp >=? AND timestamp <=?" with arguments
        // {"1000", "2000"}. The values are passed as selection arguments rather than written into
        // the clause text.
        String whereClause = startTimeColumn + " >=? AND " + endTimeColumn + " <=?";
        String[] whereArg = new String[]{
                String.valueOf(from),
                String.valueOf(to)
        };
        return new Pair<>(whereClause, whereArg);
    }

    private List<WeightData> getWeightData(
            String whereClause,
            String[] whereArg,
            String order) {
        // order is appended as given after the column name, which gives "timestamp DESC" for the
        // only caller here.
        String sortOrder = "timestamp " + order;
        return ContentHelper.queryAllTemplate(
                mContentResolver,
                WeightProvider.URI_WEIGHT,
                whereClause,
                whereArg,
                sortOrder,
                new ContentHelper.RowHandler<WeightData>() {
                    @Override
                    public WeightData extractRowData(Cursor cursor) {
                        return extractWeightData(cursor);
                    }
                });
    }

    private static WeightData extractWeightData(Cursor cursor) {
        WeightData data = null;
        if (cursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the provider's cursor lacks
            // either column.
            int timstampColumn = cursor.getColumnIndexOrThrow("timestamp");
            int weightColumn = cursor.getColumnIndexOrThrow("weight");
            long timestamp = cursor.getLong(timstampColumn);
            float weight = cursor.getFloat(weightColumn);
            data = new WeightData(timestamp, weight);
        }
        return data;
    }

    /**
     * Method to insert weight data to the database.
     */
    public void addWeightData(float weight, long timestamp) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation
                .newInsert(WeightProvider.URI_WEIGHT)
                .withValues(getContentValues(weight, timestamp))
                .build());
        apply(mContentResolver, ops);
    }

    private ContentValues getContentValues(float weight, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("weight", weight);
        return values;
    }

    static void apply(ContentResolver contentResolver, ArrayList<ContentProviderOperation> ops) {
        try {
            // An empty batch is skipped without contacting the provider.
            if (ops.size() > 0) {
                contentResolver.applyBatch("com.velnenor.lifelog.logger.provider.weight", ops);
            }
        } catch (RemoteException | OperationApplicationException e) {
            // Failures are only logged, so callers such as addWeightData get no signal that the
            // insert did not happen.
            Logger.d("Exception in applyBatch : " + e.getMessage());
        }
    }
}
