/*
 * Drains SWR30 rows from the smart-wear provider into Lifelog sessions and bookmarks. fetch gets a
 * cursor from Swr30DataCursorLoader, which orders rows by ascending end_time, and onCursorLoaded
 * converts each row into a Swr30DataItem. Consecutive items of the same activity whose start lies
 * within five seconds of the running session's end are merged into one Session. A change of
 * activity or a longer gap persists the running session and opens a new one. Bookmarks are stored
 * at once, and every row read is deleted from the provider after it is handled, whether it was
 * used or ignored.
 */
package com.velnenor.lifelog.logger.connecteddevices.swr30;

import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.logger.connecteddevices.ConnectedDevicesUtil;
import com.velnenor.lifelog.logger.connecteddevices.SmartWearDataItem;
import com.velnenor.lifelog.logger.connecteddevices.SmartWearSessionListener;
import com.velnenor.lifelog.logger.connecteddevices.bookmark.Bookmark;
import com.velnenor.lifelog.logger.provider.SessionUtils;
import com.velnenor.lifelog.logger.smartwear.Smartwear;

import java.util.concurrent.TimeUnit;

/**
 * Fetches data and stores the data in the Lifelog engine.
 */
public class Swr30DataFetcher {

    /**
     * Passed to the cursor loader, the persistence helpers and the provider delete.
     */
    private final Context mContext;
    /**
     * Notified through ConnectedDevicesUtil.persistSession, and called directly when a sleep
     * session is closed by a gap.
     */
    private final SmartWearSessionListener mListener;

    // Maximum time difference between two SessionArrivals to extend a Session
    private static final long MAX_ACCEPTABLE_TIME_DIFFERENCE = TimeUnit.SECONDS.toMillis(5);

    /**
     * Constructs a DataFetcher
     *
     * @param context  Context
     * @param listener Listener
     */
    public Swr30DataFetcher(Context context, SmartWearSessionListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Fetch data from the data loader and sends it to ActivityEngine
     *
     * @return Number of records fetched
     */
    public int fetch() {
        // A new loader is made per fetch; it keeps only the application context, so nothing
        // carries over between fetches.
        Swr30DataCursorLoader dataSource = new Swr30DataCursorLoader(mContext);
        // Declared outside the try so the finally block can close the cursor even if
        // onCursorLoaded throws.
        Cursor cursor = null;
        try {
            cursor = dataSource.load();
            // A null cursor from the query counts as zero records fetched.
            return cursor == null ? 0 : onCursorLoaded(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Is called when cursor is loaded. Create new DataItem objects from cursors and adds step data.
     */
    private int onCursorLoaded(Cursor cursor) {
        // The session being built; it lives across loop iterations and is persisted only when
        // another activity, a long gap or the end of the cursor closes it.
        Session session = null;
        // Counts every row read, including IGNORED ones, and becomes the return value.
        int numbers = 0;
        while (cursor.moveToNext()) {
            SmartWearDataItem dataItem = new Swr30DataItem(cursor);
            ActivityType activityType = dataItem.getActivityType();
            // IGNORED items neither open nor close a session, so merging continues across them: a
            // WALK ending at 100 000 ms, then an ignored row, then a WALK starting at 103 000 ms
            // still merge.
            if (activityType != ActivityType.IGNORED) {
                long startTime = dataItem.getStartTime();
                long endTime = dataItem.getEndTime();
                switch (activityType) {
                    case BOOKMARK:
                        // A bookmark is stored at the item's end time and leaves the running
                        // session untouched, so a session can continue across a bookmark.
                        Bookmark bookmark = new Bookmark(dataItem.getSourceInfo().getDeviceId(),
                                endTime, dataItem.getSourceInfo().getDeviceName());
                        SessionUtils.storeBookmark(mContext, bookmark);
                        break;
                    case SLEEP:
                        if (session != null) {
                            // A sleep item continues the session only if the session is SLEEP with
                            // the same sleep state, compared by server value; otherwise the old
                            // session is persisted with the listener and replaced.
                            if (session.getPhysicalActivity() != ActivityType.SLEEP
                                    || session.getSleepState() != dataItem.getSleepState()
                                    .toServerValue()) {
                                ConnectedDevicesUtil.persistSession(mContext, session, mListener);
                                session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                            } else {
                                // Math.abs makes the gap two-sided, so an item starting up to 5 s
                                // before the session end also merges. Example: the session ends at
                                // 60 000 ms and the item starts at 64 000 ms, so the diff is 4 000
                                // ≤ 5 000 and the session end moves to the item's end.
                                long timeDiff = Math.abs(startTime - session.getEndTime());
                                if (timeDiff <= MAX_ACCEPTABLE_TIME_DIFFERENCE) {
                                    // Sleep sessions are lengthened with setEndTime, while the
                                    // step branches use extendSession and also add step content.
                                    session.setEndTime(endTime);
                                } else {
                                    // Gap too large: close the current sleep session and
                                    // start a new one.
                                    mListener.onSmartWearSleepDetected(session.getStartTime(),
                                            session.getEndTime());
                                    // In this branch the listener is told the closed session's
                                    // span directly, and SessionUtils then stores it.
                                    SessionUtils.persistSession(mContext, session);
                                    session = ConnectedDevicesUtil
                                            .createSessionFromDataItem(dataItem);
                                }
                            }
                        } else {
                            session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                        }
                        break;
                    case WALK:
                        if (session != null) {
                            // The same activity and a gap of at most 5 s extend the session; STILL
                            // and RUN below follow the same pattern.
                            if (session.getPhysicalActivity() == ActivityType.WALK) {
                                long timeDiff = Math.abs(startTime - session.getEndTime());
                                if (timeDiff <= MAX_ACCEPTABLE_TIME_DIFFERENCE) {
                                    session.extendSession(endTime);
                                    // Each merged item adds its own step content, so the session
                                    // accumulates steps row by row.
                                    session.addStepContent(new StepContent(dataItem.getSteps()));
                                } else {
                                    // A gap of more than 5 s within the same activity is stored
                                    // through SessionUtils.persistSession, without the listener
                                    // argument used when the activity changes.
                                    SessionUtils.persistSession(mContext, session);
                                    session = ConnectedDevicesUtil
                                            .createSessionFromDataItem(dataItem);
                                    // The new session also carries the steps of the item that
                                    // opened it.
                                    session.addStepContent(new StepContent(dataItem.getSteps()));
                                }
                            } else {
                                // On an activity change, ConnectedDevicesUtil.persistSession
                                // receives the listener together with the session.
                                ConnectedDevicesUtil.persistSession(mContext, session, mListener);
                                session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                                session.addStepContent(new StepContent(dataItem.getSteps()));
                            }
                        } else {
                            session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                            session.addStepContent(new StepContent(dataItem.getSteps()));
                        }
                        break;
                    case STILL:
                        if (session != null) {
                            // Short walk and run rows, and step-only codes, arrive here as STILL
                            // from Swr30DataItem and merge under the same 5 s rule.
                            if (session.getPhysicalActivity() == ActivityType.STILL) {
                                long timeDiff = Math.abs(startTime - session.getEndTime());
                                if (timeDiff <= MAX_ACCEPTABLE_TIME_DIFFERENCE) {
                                    session.extendSession(endTime);
                                    session.addStepContent(new StepContent(dataItem.getSteps()));
                                } else {
                                    SessionUtils.persistSession(mContext, session);
                                    session = ConnectedDevicesUtil
                                            .createSessionFromDataItem(dataItem);
                                    session.addStepContent(new StepContent(dataItem.getSteps()));
                                }
                            } else {
                                ConnectedDevicesUtil.persistSession(mContext, session, mListener);
                                session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                                session.addStepContent(new StepContent(dataItem.getSteps()));
                            }
                        } else {
                            session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                            session.addStepContent(new StepContent(dataItem.getSteps()));
                        }
                        break;
                    case RUN:
                        if (session != null) {
                            // Runs merge the same way, so a run interrupted by a STILL item
                            // becomes two RUN sessions with a STILL session between them.
                            if (session.getPhysicalActivity() == ActivityType.RUN) {
                                long timeDiff = Math.abs(startTime - session.getEndTime());
                                if (timeDiff <= MAX_ACCEPTABLE_TIME_DIFFERENCE) {
                                    session.extendSession(endTime);
                                    session.addStepContent(new StepContent(dataItem.getSteps()));
                                } else {
                                    SessionUtils.persistSession(mContext, session);
                                    session = ConnectedDevicesUtil
                                            .createSessionFromDataItem(dataItem);
                                    session.addStepContent(new StepContent(dataItem.getSteps()));
                                }
                            } else {
                                ConnectedDevicesUtil.persistSession(mContext, session, mListener);
                                session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                                session.addStepContent(new StepContent(dataItem.getSteps()));
                            }
                        } else {
                            session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                            session.addStepContent(new StepContent(dataItem.getSteps()));
                        }
                        break;
                    // Activity types without a case here leave the running session as it is.
                    default:
                        break;
                }
            }
            numbers++;
            // The row is removed only after its item has been applied to the session or bookmark
            // store above.
            removeDataItem(dataItem);
        }
        if (session != null) {
            // The last open session is persisted only here, after the cursor is exhausted; without
            // this step the final run of items would never be stored.
            ConnectedDevicesUtil.persistSession(mContext, session, mListener);
        }

        return numbers;
    }

    /**
     * removes data item from provider
     *
     * @param dataItem current data
     */
    private void removeDataItem(SmartWearDataItem dataItem) {
        // Deleting by _id with a bound argument removes only the row this item was built from.
        String whereClause = "_id=?";
        String[] selectionArgs = new String[]{String.valueOf(dataItem.getId())};
        mContext.getContentResolver().delete(Smartwear.Lifelog.CONTENT_URI, whereClause,
                selectionArgs);
    }

}
