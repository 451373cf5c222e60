/*
 * Turns smart band rows from the local provider into saved activity sessions and bookmarks,
 * deleting each row once it is handled. fetch gets a cursor from Swr10DataCursorLoader, passes it
 * to onCursorLoaded and closes it afterwards. onCursorLoaded wraps each row in a Swr10DataItem and
 * keeps one open session that rows of the same kind extend. A session is saved when a row of
 * another kind arrives, when the time gap is too long, or when the cursor ends. The listener is
 * passed to ConnectedDevicesUtil.persistSession and is also told directly about sleep sessions
 * closed by a gap.
 */
package com.velnenor.lifelog.logger.connecteddevices.swr10;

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

/** Fetch data from smart band. */
public class Swr10DataFetcher {

    private final Context mContext;
    private final SmartWearSessionListener mListener;

    /** Create instance of swr10 data fetcher.
     * @param context Context.
     * @param listener Listener instance for callbacks.*/
    public Swr10DataFetcher(Context context, SmartWearSessionListener listener) {
        mContext = context;
        mListener = listener;
    }

    /** Start data fetching.
     * @return Number of handled data items.*/
    public int fetch() {
        Swr10DataCursorLoader loader = new Swr10DataCursorLoader(mContext);
        Cursor cursor = null;
        int logCount = 0;

        try {
            // Returns 0 when the query gives no cursor; otherwise returns the count from
            // onCursorLoaded. The finally block closes the cursor even if handling a row throws.
            cursor = loader.load();
            if (cursor == null) {
                return 0;
            }

            logCount = onCursorLoaded(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return logCount;
    }

    /**
     * Rows arrive oldest first, so each row can only extend the session that ended before it. The
     * returned count covers every row consumed, ignored rows and bookmarks included, because each
     * of them is deleted.
     */
    private int onCursorLoaded(Cursor cursor) {
        Session session = null;
        SmartWearDataItem dataItem;
        ActivityType activityType;
        int logCount = 0;

        while (cursor.moveToNext()) {
            dataItem = new Swr10DataItem(cursor);
            activityType = dataItem.getActivityType();

            // Rows that Swr10DataItem could not classify are counted and deleted without touching
            // the open session.
            if (activityType == ActivityType.IGNORED) {
                logCount++;
                removeDataItem(dataItem);
                continue;
            }

            long startTime = dataItem.getStartTime();
            long endTime = dataItem.getEndTime();

            switch (activityType) {
                case WALK:
                    if (session == null) {
                        session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                        session.addStepContent(new StepContent(dataItem.getSteps()));
                    } else if (session.getPhysicalActivity() == ActivityType.WALK) {
                        // A row merges when its start lies within 5 s of the session end, on
                        // either side. Example: with a session ending at 600000 ms and a walk row
                        // starting at 600000 ms, the gap is 0 and the session is stretched to the
                        // row's end, 660000. A row starting at 606000 ms gives a 6000 ms gap and
                        // closes the session.
                        long timespan = Math.abs(startTime - session.getEndTime());
                        if (timespan <= TimeUnit.SECONDS.toMillis(5)) {
                            session.setEndTime(endTime);
                            session.addStepContent(new StepContent(dataItem.getSteps()));
                        } else {
                            // A same-kind session closed by a gap is saved through SessionUtils,
                            // without the listener, and a new session starts from this row.
                            SessionUtils.persistSession(mContext, session);
                            session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                            session.addStepContent(new StepContent(dataItem.getSteps()));
                        }
                    } else {
                        // A change of activity saves the open session through
                        // ConnectedDevicesUtil, which also gets the listener, before a new session
                        // starts.
                        ConnectedDevicesUtil.persistSession(mContext, session, mListener);
                        session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                        session.addStepContent(new StepContent(dataItem.getSteps()));
                    }
                    break;
                case RUN:
                    if (session == null) {
                        session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                        session.addStepContent(new StepContent(dataItem.getSteps()));
                    } else if (session.getPhysicalActivity() == ActivityType.RUN) {
                        long timespan = Math.abs(startTime - session.getEndTime());
                        if (timespan <= TimeUnit.SECONDS.toMillis(5)) {
                            session.setEndTime(endTime);
                            session.addStepContent(new StepContent(dataItem.getSteps()));
                        } else {
                            SessionUtils.persistSession(mContext, session);
                            session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                            session.addStepContent(new StepContent(dataItem.getSteps()));
                        }
                    } else {
                        ConnectedDevicesUtil.persistSession(mContext, session, mListener);
                        session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                        session.addStepContent(new StepContent(dataItem.getSteps()));
                    }
                    break;
                case STILL:
                    if (session == null) {
                        session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                        session.addStepContent(new StepContent(dataItem.getSteps()));
                    } else if (session.getPhysicalActivity() == ActivityType.STILL) {
                        long timespan = Math.abs(startTime - session.getEndTime());
                        if (timespan <= TimeUnit.SECONDS.toMillis(5)) {
                            session.setEndTime(endTime);
                            session.addStepContent(new StepContent(dataItem.getSteps()));
                        } else {
                            SessionUtils.persistSession(mContext, session);
                            session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                            session.addStepContent(new StepContent(dataItem.getSteps()));
                        }
                    } else {
                        ConnectedDevicesUtil.persistSession(mContext, session, mListener);
                        session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                        session.addStepContent(new StepContent(dataItem.getSteps()));
                    }
                    break;
                // Sleep sessions carry no step content. They merge only when the sleep state also
                // matches, compared through its server value; a different state closes the session
                // like a change of activity does.
                case SLEEP:
                    if (session == null) {
                        session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                    } else if (session.getPhysicalActivity() == ActivityType.SLEEP
                            && session.getSleepState() == dataItem.getSleepState().toServerValue()) {
                        long timespan = Math.abs(startTime - session.getEndTime());
                        if (timespan <= TimeUnit.SECONDS.toMillis(5)) {
                            session.setEndTime(endTime);
                        } else {
                            // A sleep session closed by a gap is reported to the listener with its
                            // start and end before it is saved.
                            mListener.onSmartWearSleepDetected(session.getStartTime(),
                                    session.getEndTime());
                            SessionUtils.persistSession(mContext, session);
                            session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                        }
                    } else {
                        ConnectedDevicesUtil.persistSession(mContext, session, mListener);
                        session = ConnectedDevicesUtil.createSessionFromDataItem(dataItem);
                    }
                    break;
                // Bookmarks are stored on their own at the item's end time, which is the row's raw
                // timestamp, and the open session is left as it is.
                case BOOKMARK:
                    Bookmark bookmark = new Bookmark(dataItem.getSourceInfo().getDeviceId(),
                              endTime, dataItem.getSourceInfo().getDeviceName());
                    SessionUtils.storeBookmark(mContext, bookmark);
                    break;
            }

            logCount++;

            // Deleting right after handling keeps a later fetch from reading the row again. The
            // open session, however, is only saved when it closes or after the loop.
            removeDataItem(dataItem);
        }

        // The session still open after the last row is saved through ConnectedDevicesUtil with the
        // listener.
        if (session != null) {
            ConnectedDevicesUtil.persistSession(mContext, session, mListener);
        }

        return logCount;
    }

    private void removeDataItem(SmartWearDataItem dataItem) {
        // Deletes by primary key, passing the id as a bound argument rather than building it into
        // the selection string.
        String selection = "_id=?";
        String[] selectionArgs = new String[] {
            String.valueOf(dataItem.getId())
        };
        mContext.getContentResolver().delete(Smartwear.Data.CONTENT_URI,
                selection, selectionArgs);
    }
}
