/*
 * Moves the SWR12 activity rows and the body metrics rows from the smartwear provider into
 * sessions. fetch() queries both tables in ascending time order and walks them together with a
 * CursorJoiner keyed on activity end time and metric time. Each activity row becomes a
 * Swr12DataItem and each metric row becomes a BodyMetricsContent, and consecutive activities of
 * the same kind merge into one open Session. That session is persisted when an item of another
 * kind, or one more than five seconds away, arrives, and once more after the loop. Every row read
 * is deleted from its table after it is handled, so a later fetch starts from what is left.
 */
package com.velnenor.lifelog.logger.connecteddevices.swr12;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;

import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.engine.model.content.BodyMetricsContent;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.logger.connecteddevices.ConnectedDevicesUtil;
import com.velnenor.lifelog.logger.connecteddevices.SmartWearDataItem;
import com.velnenor.lifelog.logger.connecteddevices.SmartWearSessionListener;
import com.velnenor.lifelog.logger.provider.SessionUtils;
import com.velnenor.lifelog.logger.smartwear.Smartwear;

import java.util.concurrent.TimeUnit;

public class Swr12DataCursorFetcher {
    /**
     * Largest gap, 5 000 ms, between a session's end and the next item's start for the item to
     * merge into that session. For example, if the session ends at 10 000, an item starting at 14
     * 000 (gap 4 000) merges, while one starting at 16 000 (gap 6 000) starts a new session.
     */
    private static final long MAX_ACCEPTABLE_TIME_DIFFERENCE = TimeUnit.SECONDS.toMillis(5);

    private final Context mContext;

    /**
     * Told of finished sleep sessions, and handed to ConnectedDevicesUtil.persistSession when a
     * session is closed by an item of another kind.
     */
    private final SmartWearSessionListener mListener;

    public Swr12DataCursorFetcher(Context aContext, SmartWearSessionListener aListener) {
        this.mContext = aContext;
        this.mListener = aListener;
    }

    /**
     * Returns the number of joiner steps: one per activity row plus one per metric row, except
     * that an activity and a metric with equal timestamps count once together. The open session
     * exists only in a local variable, so nothing carries over between calls.
     */
    public int fetch() {
        int cnt = 0;
        Cursor activityCursor = null;
        Cursor bodyMetricsCursor = null;
        Session session = null;

        try {
            activityCursor = getSwr12ActivityCursor();
            bodyMetricsCursor = getBodyMetricCursor();
            // The joiner needs the key column to exist, so a missing cursor becomes an empty one
            // with just that column, and every row of the other cursor then comes out as LEFT or
            // RIGHT.
            if (activityCursor == null) {
                activityCursor = new MatrixCursor(new String[] {
                    "end_time"
                });
            }
            if (bodyMetricsCursor == null) {
                bodyMetricsCursor = new MatrixCursor(new String[] {
                    "time"
                });
            }
            // Walk both cursors in time order, pairing activities and body metrics by timestamp
            CursorJoiner joiner = new CursorJoiner(activityCursor, new String[] {
                "end_time"
            }, bodyMetricsCursor, new String[] {
                "time"
            });
            // CursorJoiner requires both cursors sorted ascending on their keys, which the two
            // queries' sort orders supply. Each next() moves the cursors onto the rows it reports,
            // so items must be built from the cursors before the following next().
            while (joiner.hasNext()) {
                SmartWearDataItem item = null;
                BodyMetricsContent bodyMetricsContent = null;
                CursorJoiner.Result nextResult = joiner.next();

                switch (nextResult) {
                    case LEFT:
                        item = new Swr12DataItem(activityCursor);
                        break;
                    case RIGHT:
                        bodyMetricsContent = createBodyMetricsContent(bodyMetricsCursor);
                        break;
                    // Equal activity end time and metric time: the activity is handled first, so
                    // the metric attaches to the session that activity just opened or extended.
                    case BOTH:
                        item = new Swr12DataItem(activityCursor);
                        bodyMetricsContent = createBodyMetricsContent(bodyMetricsCursor);
                    default:
                }
                if (item != null) {
                    ActivityType activityType = item.getActivityType();
                    // IGNORED items never touch the session but are still deleted below, and
                    // BOOKMARK items pass through the inner switch untouched in the same way.
                    if (activityType != ActivityType.IGNORED) {
                        long startTime = item.getStartTime();
                        long endTime = item.getEndTime();
                        switch (activityType) {
                            // For STILL, WALK and RUN the item always carries steps. An item of
                            // the same kind within the gap extends the session, while the same
                            // kind past the gap, or a different kind, closes the session and
                            // starts a new one from the item.
                            case STILL:
                                if (session != null) {
                                    if (session.getPhysicalActivity() == ActivityType.STILL) {
                                        // The difference is absolute, so an item starting up to
                                        // five seconds before the session's end also merges.
                                        long timeDiff = Math.abs(startTime - session.getEndTime());
                                        if (timeDiff <= MAX_ACCEPTABLE_TIME_DIFFERENCE) {
                                            session.extendSession(endTime);
                                            session.addStepContent(new StepContent(item.getSteps()));
                                        } else {
                                            // A same-kind break is persisted through SessionUtils
                                            // without the listener, whereas a change of kind goes
                                            // through ConnectedDevicesUtil with the listener.
                                            SessionUtils.persistSession(mContext, session);
                                            session = ConnectedDevicesUtil
                                                    .createSessionFromDataItem(item);
                                            session.addStepContent(new StepContent(item.getSteps()));
                                        }
                                    } else {
                                        ConnectedDevicesUtil.persistSession(mContext, session,
                                                mListener);
                                        session = ConnectedDevicesUtil.createSessionFromDataItem(
                                                item);
                                        session.addStepContent(new StepContent(item.getSteps()));
                                    }
                                } else {
                                    session = ConnectedDevicesUtil.createSessionFromDataItem(item);
                                    session.addStepContent(new StepContent(item.getSteps()));
                                }
                                break;
                            case WALK:
                                if (session != null) {
                                    if (session.getPhysicalActivity() == ActivityType.WALK) {
                                        long timeDiff = Math.abs(startTime - session.getEndTime());
                                        if (timeDiff <= MAX_ACCEPTABLE_TIME_DIFFERENCE) {
                                            session.extendSession(endTime);
                                            session.addStepContent(new StepContent(item.getSteps()));
                                        } else {
                                            SessionUtils.persistSession(mContext, session);
                                            session = ConnectedDevicesUtil
                                                    .createSessionFromDataItem(item);
                                            session.addStepContent(new StepContent(item.getSteps()));
                                        }
                                    } else {
                                        ConnectedDevicesUtil.persistSession(mContext, session,
                                                mListener);
                                        session = ConnectedDevicesUtil.createSessionFromDataItem(
                                                item);
                                        session.addStepContent(new StepContent(item.getSteps()));
                                    }
                                } else {
                                    session = ConnectedDevicesUtil.createSessionFromDataItem(item);
                                    session.addStepContent(new StepContent(item.getSteps()));
                                }
                                break;
                            case RUN:
                                if (session != null) {
                                    if (session.getPhysicalActivity() == ActivityType.RUN) {
                                        long timeDiff = Math.abs(startTime - session.getEndTime());
                                        if (timeDiff <= MAX_ACCEPTABLE_TIME_DIFFERENCE) {
                                            session.extendSession(endTime);
                                            session.addStepContent(new StepContent(item.getSteps()));
                                        } else {
                                            SessionUtils.persistSession(mContext, session);
                                            session = ConnectedDevicesUtil
                                                    .createSessionFromDataItem(item);
                                            session.addStepContent(new StepContent(item.getSteps()));
                                        }
                                    } else {
                                        ConnectedDevicesUtil.persistSession(mContext, session,
                                                mListener);
                                        session = ConnectedDevicesUtil.createSessionFromDataItem(
                                                item);
                                        session.addStepContent(new StepContent(item.getSteps()));
                                    }
                                } else {
                                    session = ConnectedDevicesUtil.createSessionFromDataItem(item);
                                    session.addStepContent(new StepContent(item.getSteps()));
                                }
                                break;
                            // Sleep items add no steps. They merge only when their sleep state
                            // equals the open sleep session's state and the gap is within the
                            // limit; otherwise the old sleep session's start and end are reported
                            // to the listener before it is persisted.
                            case SLEEP:
                                if (session != null) {
                                    if (session.getPhysicalActivity() == ActivityType.SLEEP) {
                                        int sleepState = session.getSleepState();
                                        // The session keeps the sleep state as an int, so the
                                        // item's state is converted with toServerValue() before
                                        // comparing.
                                        if (sleepState == item.getSleepState().toServerValue()) {
                                            long timeDiff = Math.abs(startTime - session.getEndTime());
                                            if (timeDiff <= MAX_ACCEPTABLE_TIME_DIFFERENCE) {
                                                session.setEndTime(endTime);
                                            } else {
                                                mListener.onSmartWearSleepDetected(
                                                        session.getStartTime(), session.getEndTime()
                                                );
                                                SessionUtils.persistSession(mContext, session);
                                                session = ConnectedDevicesUtil
                                                        .createSessionFromDataItem(item);
                                            }
                                        } else {
                                            mListener.onSmartWearSleepDetected(
                                                    session.getStartTime(), session.getEndTime()
                                            );
                                            SessionUtils.persistSession(mContext, session);
                                            session = ConnectedDevicesUtil
                                                    .createSessionFromDataItem(item);
                                        }
                                    } else {
                                        // The listener is told about the old session only when it
                                        // is a sleep session, which it is not here.
                                        SessionUtils.persistSession(mContext, session);
                                        session = ConnectedDevicesUtil.createSessionFromDataItem(
                                                item);
                                    }
                                } else {
                                    session = ConnectedDevicesUtil.createSessionFromDataItem(item);
                                }
                                break;
                            default:
                        }
                    }
                    // Runs for every activity row, ignored and bookmark ones included, so no row
                    // is read again by a later fetch.
                    removeSwr12Item(item);
                }
                if (bodyMetricsContent != null) {
                    // Metrics with a value of zero or below are dropped but still deleted.
                    if (bodyMetricsContent.getValue() > 0) {
                        // With no open session, a one-millisecond STILL session is opened at the
                        // metric's time; for example, time 50 000 gives start 50 000 and end 50
                        // 001. Later items then treat it like any other open session.
                        if (session == null) {
                            long contentTime = bodyMetricsContent.getTime();
                            session = new Session(ActivityType.STILL,
                                    bodyMetricsContent.getSourceInfo().toJSON(), contentTime);
                            session.setEndTime(contentTime + 1);
                        }
                        // Otherwise the metric joins whatever session is open, whatever its kind.
                        session.addBodyMetricContent(bodyMetricsContent);
                    }
                    removeBodyMetricsItem(bodyMetricsContent);
                }
                cnt++;
            }
        } finally {
            if (activityCursor != null) {
                activityCursor.close();
            }
            if (bodyMetricsCursor != null) {
                bodyMetricsCursor.close();
            }
        }
        // The last open session is persisted after the cursors are closed, through the listener
        // path, whatever its kind.
        if (session != null) {
            ConnectedDevicesUtil.persistSession(mContext, session, mListener);
        }
        return cnt;
    }

    private BodyMetricsContent createBodyMetricsContent(Cursor aCursor) {
        // Reads the row the body metrics cursor is on, so it must be called while the joiner has
        // that cursor on a RIGHT or BOTH row.
        long id = aCursor.getLong(aCursor.getColumnIndex("_id"));
        String type = aCursor.getString(aCursor.getColumnIndex("type"));
        String value = aCursor.getString(aCursor.getColumnIndex("value"));
        long time = aCursor.getLong(aCursor.getColumnIndex("time"));
        String identity = aCursor.getString(aCursor.getColumnIndex("identity"));
        String productName = aCursor.getString(
                aCursor.getColumnIndex("product_name"));
        return new BodyMetricsContent(id, type, value, time, identity, productName);
    }

    /**
     * Fetches all SWR12 activity rows, ordered by end time.
     *
     * @return - activity cursor
     */
    private Cursor getSwr12ActivityCursor() {
        // Only rows whose product_name is swr12 are read, and the end_time ascending order matches
        // the joiner's end_time key.
        String selection = "product_name='swr12'";
        return mContext.getContentResolver().query(Smartwear.Lifelog.CONTENT_URI,
                null, selection, null, "end_time ASC");
    }

    /**
     * Fetches all body metrics rows, ordered by time.
     *
     * @return - all body metrics cursor
     */
    private Cursor getBodyMetricCursor() {
        // Reads metric rows of every product, in the ascending time order the joiner's key needs.
        String sortOrder = "time ASC";
        return mContext.getContentResolver().query(Smartwear.BodyMetrics.CONTENT_URI,
                null, null, null, sortOrder);
    }

    /***
     * Remove a body metrics item from the smartwear table by its id.
     *
     * @param aBodyMetricsItem - Body metrics item to remove.
     */
    private void removeBodyMetricsItem(BodyMetricsContent aBodyMetricsItem) {
        String selection = "_id=?";
        String[] selectionArgs = new String[] {
            String.valueOf(aBodyMetricsItem.getId())
        };
        // Deleting after handling keeps a later fetch from adding the same metric again.
        mContext.getContentResolver().delete(
                Smartwear.BodyMetrics.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Remove an activity item from the smartwear table by its id.
     *
     * @param aDataItem - SmartWear activity item.
     */
    private void removeSwr12Item(SmartWearDataItem aDataItem) {
        String selection = "_id=?";
        String[] selectionArgs = new String[] {
            String.valueOf(aDataItem.getId())
        };
        mContext.getContentResolver().delete(Smartwear.Lifelog.CONTENT_URI,
                selection, selectionArgs);
    }
}
