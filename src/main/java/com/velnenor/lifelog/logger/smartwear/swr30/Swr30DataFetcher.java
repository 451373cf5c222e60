/*
 * Converts synced SWR30 rows into logged sessions and bookmarks. fetch loads the rows in end_time
 * order, and onCursorLoaded builds a Swr30DataItem for each row. Items are folded into one open
 * session while they share its activity, and for sleep also its sleep state, and start within five
 * seconds of its end. A change of activity or a larger gap writes the open session to the log and
 * starts a new one. Bookmarks are stored at once without touching the open session. Every row is
 * deleted from the provider after it is handled, and the number of rows handled is returned.
 */
package com.velnenor.lifelog.logger.smartwear.swr30;

import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.logger.provider.SessionUtils;
import com.velnenor.lifelog.logger.smartwear.SmartWearDataItem;
import com.velnenor.lifelog.logger.smartwear.SmartWearUtils;
import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.lifelog.logger.smartwear.bookmark.Bookmark;

import java.util.concurrent.TimeUnit;

public class Swr30DataFetcher {

    /**
     * Between two consecutive sessions maximum acceptable time difference.
     */
    private static final long MAX_ACCEPTABLE_TIME_DIFFERENCE =
                                TimeUnit.SECONDS.toMillis(5);

    private final Context mContext;


    public Swr30DataFetcher(Context context) {
        mContext = context;
    }

    /**
     * Start the conversion of SWR30 data items, to Sessions and Steps.
     */
    public int fetch() {
        // Returns the number of rows processed, including ignored ones.
        int counter = 0;
        Swr30DataCursorLoader cursorLoader = new Swr30DataCursorLoader(mContext);
        Cursor cursor = null;
        try {
            cursor = cursorLoader.load();
            // The content resolver returns null when the query cannot run, which is treated as
            // zero rows.
            if (cursor == null) {
                return 0;
            }
            counter = onCursorLoaded(cursor);
        } finally {
            // Close cursor
            if (cursor != null) {
                // Closing in finally releases the cursor even when processing throws partway
                // through.
                cursor.close();
            }
        }
        return counter;
    }

    /**
     * Logic implementation for the conversion of SWR30 data items, to sessions and steps.
     * Processed items are removed, and the log is populated with data that matters.
     * @param cursor cursor contains SWR30 data entries.
     */
    private int onCursorLoaded(Cursor cursor) {
        int counter = 0;
        // Holds the open, not yet stored session across loop iterations. It stays null until the
        // first sleep, still, run or walk item.
        Session session = null;

        while (cursor.moveToNext()) {
            SmartWearDataItem item = new Swr30DataItem(cursor);
            ActivityType activityType = item.getActivityType();
            // IGNORED items skip all session logic but still reach the counting and deletion
            // below.
            if(activityType != ActivityType.IGNORED) {
                long currentStartTime = item.getStartTime();
                long currentEndTime = item.getEndTime();
                switch (activityType) {
                    case SLEEP: {
                        if ( session != null ) {
                            // Sleep items merge only when both the activity and the server value
                            // of the sleep state match. A change from one sleep state to another
                            // therefore stores the old session and opens a new one.
                            if(session.getPhysicalActivity() == ActivityType.SLEEP &&
                                session.getSleepState() == item.getSleepState().toServerValue()) {
                                long diff = Math.abs(currentStartTime - session.getEndTime());
                                if ( diff <= MAX_ACCEPTABLE_TIME_DIFFERENCE) {
                                    // Sleep sessions are lengthened with setEndTime and get no
                                    // step content.
                                    session.setEndTime(currentEndTime);
                                } else {
                                    // The open session is written before being replaced, so no
                                    // finished session is dropped.
                                    SessionUtils.insertSessionInLog(mContext, session);
                                    session = SmartWearUtils.createSessionFromDataItem(item);
                                }
                            } else {
                                SessionUtils.insertSessionInLog(mContext, session);
                                session = SmartWearUtils.createSessionFromDataItem(item);
                            }
                        } else {
                            session = SmartWearUtils.createSessionFromDataItem(item);
                        }
                        break;
                    }
                    case STILL: {
                        if( session != null ) {
                            // The STILL, RUN and WALK branches follow the same pattern. A matching
                            // activity within the gap extends the session, and anything else
                            // flushes it and starts a new one. In every path the item's steps are
                            // added to the session.
                            if (session.getPhysicalActivity() == ActivityType.STILL) {
                                long diff = Math.abs(currentStartTime - session.getEndTime());
                                if (diff <= MAX_ACCEPTABLE_TIME_DIFFERENCE) {
                                    session.extendSession(currentEndTime);
                                    // Each merged item adds its own step content, so the session
                                    // accumulates the steps of every item it absorbed.
                                    session.addStepContent(new StepContent(item.getSteps()));
                                } else {
                                    SessionUtils.insertSessionInLog(mContext, session);
                                    session = SmartWearUtils.createSessionFromDataItem(item);
                                    session.addStepContent(new StepContent(item.getSteps()));
                                }
                            } else {
                                SessionUtils.insertSessionInLog(mContext, session);
                                session = SmartWearUtils.createSessionFromDataItem(item);
                                session.addStepContent(new StepContent(item.getSteps()));
                            }
                        } else {
                            session = SmartWearUtils.createSessionFromDataItem(item);
                            session.addStepContent(new StepContent(item.getSteps()));
                        }
                        break;
                    }
                    case RUN: {
                        if( session != null ) {
                            if (session.getPhysicalActivity() == ActivityType.RUN) {
                                long diff = Math.abs(currentStartTime - session.getEndTime());
                                if (diff <= MAX_ACCEPTABLE_TIME_DIFFERENCE) {
                                    session.extendSession(currentEndTime);
                                    session.addStepContent(new StepContent(item.getSteps()));
                                } else {
                                    SessionUtils.insertSessionInLog(mContext, session);
                                    session = SmartWearUtils.createSessionFromDataItem(item);
                                    session.addStepContent(new StepContent(item.getSteps()));
                                }
                            } else {
                                SessionUtils.insertSessionInLog(mContext, session);
                                session = SmartWearUtils.createSessionFromDataItem(item);
                                session.addStepContent(new StepContent(item.getSteps()));
                            }
                        } else {
                            session = SmartWearUtils.createSessionFromDataItem(item);
                            session.addStepContent(new StepContent(item.getSteps()));
                        }
                        break;
                    }
                    case WALK: {
                        if ( session != null) {
                            if (session.getPhysicalActivity() == ActivityType.WALK) {
                                long diff = Math.abs(currentStartTime - session.getEndTime());
                                if (diff <= MAX_ACCEPTABLE_TIME_DIFFERENCE) {
                                    session.extendSession(currentEndTime);
                                    session.addStepContent(new StepContent(item.getSteps()));
                                } else {
                                    SessionUtils.insertSessionInLog(mContext, session);
                                    session = SmartWearUtils.createSessionFromDataItem(item);
                                    session.addStepContent(new StepContent(item.getSteps()));
                                }
                            } else {
                                SessionUtils.insertSessionInLog(mContext, session);
                                session = SmartWearUtils.createSessionFromDataItem(item);
                                session.addStepContent(new StepContent(item.getSteps()));
                            }
                        } else {
                            session = SmartWearUtils.createSessionFromDataItem(item);
                            session.addStepContent(new StepContent(item.getSteps()));
                        }
                        break;
                    }
                    case BOOKMARK: {
                        // The bookmark is stamped with the item's end time. The open session stays
                        // open, so the next item is still compared with its end time.
                        Bookmark bookmark = new Bookmark(item.getSourceInfo().getDeviceId(),
                                                         currentEndTime,
                                                         item.getSourceInfo().getDeviceName());
                        SessionUtils.storeBookmark(mContext, bookmark);
                        break;
                    }
                }
            }
            // Counting and deleting run for every row, so ignored rows are removed from the
            // provider as well.
            counter++;
            // remove the item from the smartwear database.
            removeDataItem(item);
        }

        // Store the remaining session, if any, in the log
        if (session != null) {
            // The last open session is only stored here, after the loop, because nothing later
            // would flush it.
            SessionUtils.insertSessionInLog(mContext, session);
        }

        return counter;
    }

    /**
     * Delete a data item
     * @param item the data item to be deleted.
     */
    private void removeDataItem(SmartWearDataItem item) {
        // The _id is passed as a bound argument, so exactly the row this item was read from is
        // deleted.
        final String selection = "_id=?";
        final String[] selectionArgs = new String[] { String.valueOf(item.getId()) };

        mContext.getContentResolver().delete(Smartwear.Lifelog.CONTENT_URI, selection, selectionArgs);
    }

}
