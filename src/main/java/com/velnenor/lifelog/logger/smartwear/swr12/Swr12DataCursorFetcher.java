/*
 * Pairs SWR12 activity rows with body-metric rows through a CursorJoiner and turns them into life
 * log sessions, deleting each row after it is handled. Activity rows are joined on end_time and
 * metric rows on time, and both queries sort ascending on those columns, which the joiner needs.
 * Activity items merge into one open session under the same rules as SWR10, with a 5 second gap
 * limit. Metrics with a positive value are added to whichever session is open, or start a short
 * STILL session when none is. The open session is written when it is replaced and once more after
 * the loop.
 */
package com.velnenor.lifelog.logger.smartwear.swr12;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.logger.provider.SessionUtils;
import com.velnenor.lifelog.logger.smartwear.SmartWearDataItem;
import com.velnenor.lifelog.logger.smartwear.SmartWearUtils;
import com.velnenor.lifelog.logger.smartwear.Smartwear;

import java.util.concurrent.TimeUnit;

/**
 * Fetch data from SWR12 and create sessions which will then be added to the
 * life log.
 */
public class Swr12DataCursorFetcher {

    private final Context mContext;

    /**
     * This limits the lifelog table to rows from the SWR12 product.
     */
    private static final String SELECTION_SWR12 = "product_name='swr12'";

    /**
     * Gap allowed between the open session's end and the next item's start: 5000 ms.
     */
    private static final long MAX_ACCEPTABLE_TIME_DIFFERENCE = TimeUnit.SECONDS.toMillis(5);

    public Swr12DataCursorFetcher(final Context context) {
        mContext = context;
    }

    /**
     * Fetch data from the SWR12 and process them.
     *
     * @return the number of SWR12 data that were fetched.
     */
    public int fetch() {
        Session session = null;
        Cursor activityCursor = null;
        Cursor bodyMetricsCursor = null;
        SmartWearDataItem swr12DataItem = null;
        BodyMetricsContent bodyMetricsContent = null;
        int count = 0;
        try {
            activityCursor = getSwr12ActivityCursor();
            bodyMetricsCursor = getBodyMetricCursor();
            if (activityCursor == null) {
                // A null query result is replaced by an empty cursor that has only the join
                // column. The joiner can then run unchanged, and finally has something to close.
                activityCursor = new MatrixCursor(new String[]{
                        "end_time"
                });
            }
            if (bodyMetricsCursor == null) {
                bodyMetricsCursor = new MatrixCursor(new String[]{
                        "time"
                });
            }
            // Each step reports LEFT for an activity row with no matching time, RIGHT for a metric
            // row with no matching end time, or BOTH when the keys are equal. The joiner positions
            // the matching cursor or cursors.
            final CursorJoiner joiner = new CursorJoiner(activityCursor, new String[]{
                    "end_time"
            }, bodyMetricsCursor, new String[]{
                    "time"
            });
            while (joiner.hasNext()) {
                // Both are cleared at every step so that an object built in the previous step is
                // not handled again.
                swr12DataItem = null;
                bodyMetricsContent = null;
                final CursorJoiner.Result result = joiner.next();
                switch (result) {
                    case LEFT:
                        swr12DataItem = new Swr12DataItem(activityCursor);
                        break;
                    case RIGHT:
                        bodyMetricsContent = new BodyMetricsContent(bodyMetricsCursor);
                        break;
                    case BOTH:
                        swr12DataItem = new Swr12DataItem(activityCursor);
                        bodyMetricsContent = new BodyMetricsContent(bodyMetricsCursor);
                        break;
                    default:
                        break;
                }

                if (swr12DataItem != null) {
                    final ActivityType type = swr12DataItem.getActivityType();
                    if (type != ActivityType.IGNORED) {
                        final long startTime = swr12DataItem.getStartTime();
                        final long endTime = swr12DataItem.getEndTime();
                        switch (type) {
                            case SLEEP:
                                if (session != null) {
                                    // Sleep merges only with an open sleep session in the same
                                    // sleep state, as in the SWR10 path, and only the end time
                                    // moves.
                                    if (session.getPhysicalActivity() == ActivityType.SLEEP
                                            && session.getSleepState()
                                            == swr12DataItem.getSleepState().toServerValue()) {
                                        final long diff = Math
                                                .abs(startTime - session.getEndTime());
                                        if (diff <= MAX_ACCEPTABLE_TIME_DIFFERENCE) {
                                            session.setEndTime(endTime);
                                        } else {
                                            SessionUtils.insertSessionInLog(mContext, session);
                                            session = SmartWearUtils.createSessionFromDataItem(swr12DataItem);
                                        }
                                    } else {
                                        SessionUtils.insertSessionInLog(mContext, session);
                                        session = SmartWearUtils.createSessionFromDataItem(swr12DataItem);
                                    }
                                } else {
                                    session = SmartWearUtils.createSessionFromDataItem(swr12DataItem);
                                }
                                break;
                            case STILL:
                                if (session != null) {
                                    if (session.getPhysicalActivity() == ActivityType.STILL) {
                                        final long diff = Math
                                                .abs(startTime - session.getEndTime());

                                        if (diff <= MAX_ACCEPTABLE_TIME_DIFFERENCE) {
                                            // Still, walk and run items that merge extend the
                                            // session through extendSession, and each adds its own
                                            // StepContent.
                                            session.extendSession(endTime);
                                            session.addStepContent(
                                                    new StepContent(swr12DataItem.getSteps()));
                                        } else {
                                            SessionUtils.insertSessionInLog(mContext, session);
                                            session = SmartWearUtils.createSessionFromDataItem(swr12DataItem);
                                            session.addStepContent(
                                                    new StepContent(swr12DataItem.getSteps()));
                                        }
                                    } else {
                                        SessionUtils.insertSessionInLog(mContext, session);
                                        session = SmartWearUtils.createSessionFromDataItem(swr12DataItem);
                                        session.addStepContent(
                                                new StepContent(swr12DataItem.getSteps()));
                                    }
                                } else {
                                    session = SmartWearUtils.createSessionFromDataItem(swr12DataItem);
                                    session.addStepContent(
                                            new StepContent(swr12DataItem.getSteps()));
                                }
                                break;
                            case WALK:
                                if (session != null) {
                                    // A walk item after a session of another type, even one with
                                    // no gap, writes that session and starts a new one.
                                    if (session.getPhysicalActivity() == ActivityType.WALK) {
                                        final long diff = Math
                                                .abs(startTime - session.getEndTime());

                                        if (diff <= MAX_ACCEPTABLE_TIME_DIFFERENCE) {
                                            session.extendSession(endTime);
                                            session.addStepContent(
                                                    new StepContent(swr12DataItem.getSteps()));
                                        } else {
                                            SessionUtils.insertSessionInLog(mContext, session);
                                            session = SmartWearUtils.createSessionFromDataItem(swr12DataItem);
                                            session.addStepContent(
                                                    new StepContent(swr12DataItem.getSteps()));
                                        }
                                    } else {
                                        SessionUtils.insertSessionInLog(mContext, session);
                                        session = SmartWearUtils.createSessionFromDataItem(swr12DataItem);
                                        session.addStepContent(
                                                new StepContent(swr12DataItem.getSteps()));
                                    }
                                } else {
                                    session = SmartWearUtils.createSessionFromDataItem(swr12DataItem);
                                    session.addStepContent(
                                            new StepContent(swr12DataItem.getSteps()));
                                }
                                break;
                            case RUN:
                                if (session != null) {
                                    // Same rule for run items.
                                    if (session.getPhysicalActivity() == ActivityType.RUN) {
                                        final long diff = Math
                                                .abs(startTime - session.getEndTime());
                                        if (diff <= MAX_ACCEPTABLE_TIME_DIFFERENCE) {
                                            session.extendSession(endTime);
                                            session.addStepContent(
                                                    new StepContent(swr12DataItem.getSteps()));
                                        } else {
                                            SessionUtils.insertSessionInLog(mContext, session);
                                            session = SmartWearUtils.createSessionFromDataItem(swr12DataItem);
                                            session.addStepContent(
                                                    new StepContent(swr12DataItem.getSteps()));
                                        }
                                    } else {
                                        SessionUtils.insertSessionInLog(mContext, session);
                                        session = SmartWearUtils.createSessionFromDataItem(swr12DataItem);
                                        session.addStepContent(
                                                new StepContent(swr12DataItem.getSteps()));
                                    }
                                } else {
                                    session = SmartWearUtils.createSessionFromDataItem(swr12DataItem);
                                    session.addStepContent(
                                            new StepContent(swr12DataItem.getSteps()));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Every activity row, including IGNORED ones, is deleted from the lifelog
                    // table once handled.
                    removeSwr12Item(swr12DataItem);
                }
                if (bodyMetricsContent != null) {
                    // Values of 0 or less, including the -1 left by unknown types or unreadable
                    // JSON, are not attached, but the row is still deleted below.
                    if (bodyMetricsContent.getValue() > 0) {
                        // With no open session, the metric opens a 1 ms STILL session at its own
                        // time. For example, time 900000 gives 900000..900001. A STILL item
                        // starting within 5 s of that end will extend it, while any other activity
                        // will write it out.
                        if (session == null) {
                            final long startTime = bodyMetricsContent.getTime();
                            session = new Session(ActivityType.STILL, bodyMetricsContent.getSourceInfo().toJSON(),
                                    startTime);
                            session.setEndTime(startTime + 1);
                        }
                        // The metric is added to the open session whatever its activity type and
                        // however far its time lies from that session.
                        session.addBodyMetricContent(bodyMetricsContent);
                    }
                    removeBodyMetricsItem(bodyMetricsContent);
                }
                // The count is per joiner step, not per row. Three activity rows and two metric
                // rows sharing one time give four steps, so the count is 4.
                count++;
            }
        } finally {
            if (activityCursor != null) {
                activityCursor.close();
            }
            if (bodyMetricsCursor != null) {
                bodyMetricsCursor.close();
            }
        }
        // The last open session is written after both cursors are closed.
        if (session != null) {
            SessionUtils.insertSessionInLog(mContext, session);
        }
        return count;
    }

    private Cursor getSwr12ActivityCursor() {
        // Ascending end_time is the order the joiner needs on the left side.
        final String sortOrder = "end_time ASC";
        final ContentResolver resolver = mContext.getContentResolver();
        return resolver.query(Smartwear.Lifelog.CONTENT_URI, null, SELECTION_SWR12, null, sortOrder);
    }

    private Cursor getBodyMetricCursor() {
        // There is no selection, so body metrics from every product are read, sorted by time for
        // the joiner's right side.
        return mContext.getContentResolver().query(
                Smartwear.BodyMetrics.CONTENT_URI, null, null, null, "time ASC");
    }

    /**
     * Deletes the single body-metrics row whose _ID matches the content's id.
     */
    private void removeBodyMetricsItem(final BodyMetricsContent item) {
        final String selection = BaseColumns._ID + "=?";
        final String[] selectionArgs = {
                String.valueOf(item.getId())
        };
        mContext.getContentResolver().delete(
                Smartwear.BodyMetrics.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Deletes the single lifelog row whose _ID matches the item's id.
     */
    private void removeSwr12Item(final SmartWearDataItem item) {
        final String selection = BaseColumns._ID + "=?";
        final String[] selectionArgs = {
                String.valueOf(item.getId())
        };
        mContext.getContentResolver().delete(Smartwear.Lifelog.CONTENT_URI, selection, selectionArgs);
    }
}
