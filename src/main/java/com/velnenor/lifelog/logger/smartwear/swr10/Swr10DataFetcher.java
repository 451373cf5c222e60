/*
 * Turns SWR10 provider rows into life log sessions and bookmarks, then deletes each row from the
 * provider. Rows come from Swr10DataCursorLoader in timestamp order and are wrapped one at a time
 * as Swr10DataItem. One session at a time is kept open and is grown while items of the same
 * activity follow within 5 seconds of its end. A change of activity or a larger gap writes the
 * open session to the log and starts a new one. Bookmarks go to their own store and do not touch
 * the open session. The last open session is written once the cursor is exhausted.
 */
package com.velnenor.lifelog.logger.smartwear.swr10;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.stepdetector.StepContent;
import com.velnenor.lifelog.logger.provider.SessionUtils;
import com.velnenor.lifelog.logger.smartwear.SmartWearDataItem;
import com.velnenor.lifelog.logger.smartwear.SmartWearUtils;
import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.lifelog.logger.smartwear.bookmark.Bookmark;

import java.util.concurrent.TimeUnit;

/**
 * Fetch data from SWR10.
 * Create sessions and insert them in the life log.
 */
public class Swr10DataFetcher {

    private final Context mContext;

    public Swr10DataFetcher(final Context context) {
        mContext = context;
    }

    /**
     * Fetch data from the SWR10 and process them.
     *
     * @return the number of SWR10 data that were fetched.
     */
    public int fetch() {
        final Swr10DataCursorLoader loader = new Swr10DataCursorLoader(mContext);
        Cursor cursor = null;
        try {
            cursor = loader.load();
            // A null cursor counts as zero fetched rows and nothing is written or deleted.
            return cursor == null ? 0 : onCursorLoaded(cursor);
        } finally {
            // The cursor is closed in finally, so it is released even if processing or a provider
            // call throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Walks every row and returns how many were read, including ignored rows. Merging depends on
     * the rows arriving in ascending time.
     */
    private int onCursorLoaded(final Cursor cursor) {
        Session session = null;
        int count = 0;
        while (cursor.moveToNext()) {
            final SmartWearDataItem dataItem = new Swr10DataItem(cursor);
            final ActivityType type = dataItem.getActivityType();
            // IGNORED items skip the switch, but they still reach the count and the delete below,
            // so they are consumed as well.
            if (type != ActivityType.IGNORED) {
                final long startTime = dataItem.getStartTime();
                final long endTime = dataItem.getEndTime();
                switch (type) {
                    case SLEEP:
                        if (session != null) {
                            // Sleep items merge only with an open sleep session whose stored sleep
                            // state equals this item's state in server form. A change of state,
                            // for example, splits the night into separate sessions.
                            if (session.getPhysicalActivity() == ActivityType.SLEEP
                                    && session.getSleepState() == dataItem.getSleepState()
                                    .toServerValue()) {
                                // Each SWR10 item covers the minute ending at its timestamp. Rows
                                // at 600000 and 660000 give the second a start of 600000, which
                                // equals the session end, so diff is 0 and they merge. If the next
                                // row were at 720000 instead, diff would be 60000 and a new
                                // session would start.
                                final long diff = Math.abs(startTime - session.getEndTime());
                                if (diff <= TimeUnit.SECONDS.toMillis(5L)) {
                                    // Merged sleep items only move the end time. Sleep carries no
                                    // step content.
                                    session.setEndTime(endTime);
                                } else {
                                    // The finished session is written to the log before it is
                                    // replaced, so nothing is lost when a gap appears.
                                    SessionUtils.insertSessionInLog(mContext, session);
                                    session = SmartWearUtils.createSessionFromDataItem(dataItem);
                                }
                            } else {
                                SessionUtils.insertSessionInLog(mContext, session);
                                session = SmartWearUtils.createSessionFromDataItem(dataItem);
                            }
                        } else {
                            session = SmartWearUtils.createSessionFromDataItem(dataItem);
                        }
                        break;
                    case STILL:
                        if (session != null) {
                            if (session.getPhysicalActivity() == ActivityType.STILL) {
                                final long diff = Math.abs(startTime - session.getEndTime());
                                if (diff <= TimeUnit.SECONDS.toMillis(5L)) {
                                    session.setEndTime(endTime);
                                    // Each merged item adds its own StepContent, so the session
                                    // holds one step entry per minute row rather than a single
                                    // summed value.
                                    session.addStepContent(new StepContent(dataItem.getSteps()));
                                } else {
                                    SessionUtils.insertSessionInLog(mContext, session);
                                    session = SmartWearUtils.createSessionFromDataItem(dataItem);
                                    session.addStepContent(new StepContent(dataItem.getSteps()));
                                }
                            } else {
                                SessionUtils.insertSessionInLog(mContext, session);
                                session = SmartWearUtils.createSessionFromDataItem(dataItem);
                                session.addStepContent(new StepContent(dataItem.getSteps()));
                            }
                        } else {
                            session = SmartWearUtils.createSessionFromDataItem(dataItem);
                            session.addStepContent(new StepContent(dataItem.getSteps()));
                        }
                        break;
                    // Same pattern as STILL. The type check means a walk item following a run
                    // session flushes that run session, even with no time gap.
                    case WALK:
                        if (session != null) {
                            if (session.getPhysicalActivity() == ActivityType.WALK) {
                                final long diff = Math.abs(startTime - session.getEndTime());
                                if (diff <= TimeUnit.SECONDS.toMillis(5L)) {
                                    session.setEndTime(endTime);
                                    session.addStepContent(new StepContent(dataItem.getSteps()));
                                } else {
                                    SessionUtils.insertSessionInLog(mContext, session);
                                    session = SmartWearUtils.createSessionFromDataItem(dataItem);
                                    session.addStepContent(new StepContent(dataItem.getSteps()));
                                }
                            } else {
                                SessionUtils.insertSessionInLog(mContext, session);
                                session = SmartWearUtils.createSessionFromDataItem(dataItem);
                                session.addStepContent(new StepContent(dataItem.getSteps()));
                            }
                        } else {
                            session = SmartWearUtils.createSessionFromDataItem(dataItem);
                            session.addStepContent(new StepContent(dataItem.getSteps()));
                        }
                        break;
                    // Same pattern again, keyed on RUN.
                    case RUN:
                        if (session != null) {
                            if (session.getPhysicalActivity() == ActivityType.RUN) {
                                final long diff = Math.abs(startTime - session.getEndTime());
                                if (diff <= TimeUnit.SECONDS.toMillis(5L)) {
                                    session.setEndTime(endTime);
                                    session.addStepContent(new StepContent(dataItem.getSteps()));
                                } else {
                                    SessionUtils.insertSessionInLog(mContext, session);
                                    session = SmartWearUtils.createSessionFromDataItem(dataItem);
                                    session.addStepContent(new StepContent(dataItem.getSteps()));
                                }
                            } else {
                                SessionUtils.insertSessionInLog(mContext, session);
                                session = SmartWearUtils.createSessionFromDataItem(dataItem);
                                session.addStepContent(new StepContent(dataItem.getSteps()));
                            }
                        } else {
                            session = SmartWearUtils.createSessionFromDataItem(dataItem);
                            session.addStepContent(new StepContent(dataItem.getSteps()));
                        }
                        break;
                    case BOOKMARK:
                        // A bookmark is stored at the item's end time with the device id and name.
                        // The open session stays as it is, so a bookmark between two walk minutes
                        // does not split them.
                        final Bookmark bookmark = new Bookmark(dataItem.getSourceInfo()
                                .getDeviceId(), endTime, dataItem.getSourceInfo().getDeviceName());
                        SessionUtils.storeBookmark(mContext, bookmark);
                        break;
                    default:
                        break;
                }
            }
            // The count covers every row read, whatever its type.
            count++;
            // Each row is deleted right after it is handled, so a later fetch does not process it
            // again.
            removeDataItem(dataItem);
        }
        // The last session is never closed by a following item, so it is written here.
        if (session != null) {
            SessionUtils.insertSessionInLog(mContext, session);
        }
        return count;
    }

    /**
     * Deletes the single provider row whose _ID matches the item's id.
     */
    private void removeDataItem(final SmartWearDataItem dataItem) {
        final String selection = BaseColumns._ID + "=?";
        final String[] selectionArgs = {
                String.valueOf(dataItem.getId())
        };
        mContext.getContentResolver().delete(Smartwear.Data.CONTENT_URI, selection, selectionArgs);
    }
}
