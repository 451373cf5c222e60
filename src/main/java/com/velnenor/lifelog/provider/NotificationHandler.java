/*
 * Reads and rewrites the rows behind NotificationProvider.URI_NOTIFICATIONS through the context's
 * ContentResolver, converting between Notification objects and the provider's integer-coded
 * columns. Queries build a WHERE clause from whichever filters are present (data type,
 * notification type, shown or hidden state) and pass the values as selection arguments. Each
 * cursor row is then mapped back to a Notification. Writes go as one batch: a delete of the
 * matching rows followed by one insert per notification, so a successful batch leaves the table
 * holding exactly the given list. Batch failures are logged and not rethrown, so callers get no
 * signal that a write did not happen.
 */
package com.velnenor.lifelog.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.Notification;
import com.velnenor.lifelog.model.Notification.DataType;
import com.velnenor.lifelog.model.Notification.NotificationType;

import java.util.ArrayList;
import java.util.List;

public class NotificationHandler implements ContentHandlerBase {

    private static final String LOG_TAG = NotificationHandler.class.getSimpleName();

    /**
     * Used only to reach the ContentResolver on each call; no resolver or cursor is kept between
     * calls.
     */
    private final Context mContext;

    /**
     * The fragments use ? placeholders so values travel as selection arguments; the combined
     * strings keep a fixed column order (data type, notification type, state) that each argument
     * array built below must follow.
     */
    private static final String SELECTION_DATATYPE =
            NotificationProvider.NotificationColumns.DATA_TYPE + " = ?";

    private static final String SELECTION_NOTIFICATIONTYPE =
            NotificationProvider.NotificationColumns.NOTIFICATION_TYPE + " = ?";

    private static final String SELECTION_DATATYPE_AND_NOTIFICATIONTYPE = SELECTION_DATATYPE
            + " AND " + SELECTION_NOTIFICATIONTYPE;

    private static final String SELECTION_DATATYPE_AND_NOTIFICATIONTYPE_AND_STATE =
            SELECTION_DATATYPE_AND_NOTIFICATIONTYPE
            + " AND " + NotificationProvider.NotificationColumns.STATE + " = ?";

    private static final String SELECTION_DATATYPE_AND_STATE = SELECTION_DATATYPE
            + " AND " + NotificationProvider.NotificationColumns.STATE + " = ?";

    private static final String SELECTION_NOTIFICATIONTYPE_AND_STATE =
            SELECTION_NOTIFICATIONTYPE
            + " AND " + NotificationProvider.NotificationColumns.STATE + " = ?";

    private static final String SELECTION_STATE =
            NotificationProvider.NotificationColumns.STATE + " = ?";

    public NotificationHandler(Context context) {
        mContext = context;
    }

    /**
     * Returns every row, shown or hidden, because all three filters are null and the query runs
     * with no selection.
     */
    public List<Notification> getNotifications() {
        return getNotificationsInternal(null, null, null);
    }

    /**
     * Both types are required here, while show is boxed on the way into the internal method so
     * that null can mean "no state filter" as distinct from false.
     */
    public List<Notification> getNotifications(DataType dataType,
            NotificationType notificationType, boolean show) {
        if (dataType == null) {
            throw new IllegalArgumentException("dataType may not be null");
        }
        if (notificationType == null) {
            throw new IllegalArgumentException("notificationType may not be null");
        }
        return getNotificationsInternal(dataType, notificationType, show);
    }

    /**
     * Picks one selection string by which filters are non-null, checking the state filter first;
     * when all three are null, selection and arguments stay null and every row matches.
     */
    private List<Notification> getNotificationsInternal(DataType dataType,
            NotificationType notificationType, Boolean show) {
        String selection = null;
        String[] selectionAgrs = null;
        if (show != null) {
            // State starts as hidden and switches to shown only for true, e.g. show=true gives
            // state 0 (NOTIFICATION_STATE_SHOW) and show=false gives 1.
            int state = NotificationProvider.NOTIFICATION_STATE_HIDE;
            if (show) {
                state = NotificationProvider.NOTIFICATION_STATE_SHOW;
            }
            if (dataType != null && notificationType != null) {
                // The data type argument is the card value whatever dataType holds, e.g. (CARD,
                // BADGE, true) produces arguments {"0", "1", "0"} for data type, notification type
                // and state.
                selection = SELECTION_DATATYPE_AND_NOTIFICATIONTYPE_AND_STATE;
                int notificationTypeValue = getNotificationTypeIntValue(notificationType);
                selectionAgrs = new String[] {
                         Integer.toString(NotificationProvider.DATA_TYPE_CARD),
                         Integer.toString(notificationTypeValue),
                         Integer.toString(state)
                };
            } else if (dataType != null) {
                selection = SELECTION_DATATYPE_AND_STATE;
                selectionAgrs = new String[] {
                        Integer.toString(NotificationProvider.DATA_TYPE_CARD),
                        Integer.toString(state)
               };
            } else if (notificationType != null) {
                selection = SELECTION_NOTIFICATIONTYPE_AND_STATE;
                int notificationTypeValue = getNotificationTypeIntValue(notificationType);
                selectionAgrs = new String[] {
                        Integer.toString(notificationTypeValue),
                        Integer.toString(state)
               };
            } else {
                selection = SELECTION_STATE;
                selectionAgrs = new String[] {
                        Integer.toString(state)
               };
            }
        } else if (dataType != null && notificationType != null) {
            // Without a state filter the same order of cases applies: both types, then data type
            // alone, then notification type alone.
            selection = SELECTION_DATATYPE_AND_NOTIFICATIONTYPE;
            int notificationTypeValue = getNotificationTypeIntValue(notificationType);
            selectionAgrs = new String[] {
                    Integer.toString(NotificationProvider.DATA_TYPE_CARD),
                    Integer.toString(notificationTypeValue)
            };
        } else if (dataType != null) {
            selection = SELECTION_DATATYPE;
            selectionAgrs = new String[] {
                    Integer.toString(NotificationProvider.DATA_TYPE_CARD)
            };
        } else if (notificationType != null) {
            selection = SELECTION_NOTIFICATIONTYPE;
            int notificationTypeValue = getNotificationTypeIntValue(notificationType);
            selectionAgrs = new String[] {
                    Integer.toString(notificationTypeValue)
            };
        }
        ContentResolver contentResolver = mContext.getContentResolver();
        List<Notification> list = new ArrayList<Notification>();
        // try-with-resources closes the cursor even if a column lookup throws; a null cursor skips
        // the loop and yields an empty list.
        try (Cursor cursor = contentResolver.query(NotificationProvider.URI_NOTIFICATIONS,
                null, selection, selectionAgrs, null)) {
            if (cursor != null) {
                // Column indexes are looked up once before the loop; the null projection in the
                // query returns all columns, so each of these names is present.
                int dataIdColumn = cursor.getColumnIndexOrThrow(
                        NotificationProvider.NotificationColumns.DATA_ID);
                int notificationTypeColumn = cursor.getColumnIndexOrThrow(
                        NotificationProvider.NotificationColumns.NOTIFICATION_TYPE);
                int dataColumn = cursor.getColumnIndexOrThrow(
                        NotificationProvider.NotificationColumns.DATA);
                int stateColumn = cursor.getColumnIndexOrThrow(
                        NotificationProvider.NotificationColumns.STATE);
                while (cursor.moveToNext()) {
                    list.add(createNotificationFromRowData(cursor.getString(dataIdColumn),
                            cursor.getInt(notificationTypeColumn), cursor.getInt(stateColumn),
                            cursor.getString(dataColumn)));
                }
            }
        }
        return list;
    }

    /**
     * Maps SYSTEM to its stored code and every other type, including BADGE, to the badge code.
     */
    private int getNotificationTypeIntValue(NotificationType notificationType) {
        if (notificationType == NotificationType.SYSTEM) {
            return NotificationProvider.NOTIFICATION_TYPE_SYSTEM;
        }
        return NotificationProvider.NOTIFICATION_TYPE_BADGE;
    }

    /**
     * With no list and no data type, the batch deletes every row and inserts nothing.
     */
    public void clearAll() {
        updateNotificationsInternal(null, null);
    }

    /**
     * Replaces the whole table with the given list; an empty list empties it, the same as
     * clearAll.
     */
    public void updateNotifications(List<Notification> notifications) {
        if (notifications == null) {
            throw new IllegalArgumentException("notifications may not be null");
        }
        updateNotificationsInternal(notifications, null);
    }

    /**
     * With dataType null the delete has no selection and removes all rows; otherwise it removes
     * only rows stored with the card data type. The delete is queued before the inserts so the new
     * rows are never removed by it.
     */
    private void updateNotificationsInternal(List<Notification> notifications, DataType dataType) {
        String selection;
        String[] selectionArgs;
        if (dataType == null) {
            selection = null;
            selectionArgs = null;
        } else {
            selection = SELECTION_DATATYPE;
            selectionArgs =
                    new String[] { Integer.toString(NotificationProvider.DATA_TYPE_CARD) };
        }
        ArrayList<android.content.ContentProviderOperation> ops =
                new ArrayList<android.content.ContentProviderOperation>();
        android.content.ContentProviderOperation.Builder builder =
                android.content.ContentProviderOperation
                    .newDelete(NotificationProvider.URI_NOTIFICATIONS);
        builder.withSelection(selection, selectionArgs);
        ops.add(builder.build());
        if (notifications != null) {
            for (Notification notification: notifications) {
                builder = android.content.ContentProviderOperation
                        .newInsert(NotificationProvider.URI_NOTIFICATIONS);
                builder.withValue(NotificationProvider.NotificationColumns.DATA_ID,
                        notification.getDataId());
                // Any data type other than CARD is stored as the challenge code; notification type
                // and state use the same two-way mappings that createNotificationFromRowData reads
                // back.
                builder.withValue(NotificationProvider.NotificationColumns.DATA_TYPE,
                        (notification.getDataType() == DataType.CARD)
                        ? NotificationProvider.DATA_TYPE_CARD
                        : NotificationProvider.DATA_TYPE_CHALLENGE);
                builder.withValue(NotificationProvider.NotificationColumns.NOTIFICATION_TYPE,
                        (notification.getNotificationType() == NotificationType.SYSTEM)
                        ? NotificationProvider.NOTIFICATION_TYPE_SYSTEM
                        : NotificationProvider.NOTIFICATION_TYPE_BADGE);
                builder.withValue(NotificationProvider.NotificationColumns.STATE,
                        notification.isShow() ? NotificationProvider.NOTIFICATION_STATE_SHOW
                                              : NotificationProvider.NOTIFICATION_STATE_HIDE);
                builder.withValue(NotificationProvider.NotificationColumns.DATA,
                        notification.getData());
                ops.add(builder.build());
            }
        }
        // The provider's applyBatch runs the delete and all inserts in one transaction, so a
        // failure leaves the earlier rows in place; the error is only logged.
        ContentResolver contentResolver = mContext.getContentResolver();
        try {
            contentResolver.applyBatch(NotificationProvider.AUTHORITY, ops);
        } catch (OperationApplicationException | RemoteException e) {
            Logger.e(LOG_TAG, "Failed to update notifications : " + e.getMessage());
        }
    }

    /**
     * Rebuilds a Notification from one row: data type is always CARD since the stored column is
     * not read, any notification type other than the system code becomes BADGE, and only the show
     * state code gives show=true.
     */
    private Notification createNotificationFromRowData(String dataId, int notificationType,
            int state, String data) {
        DataType dataType = DataType.CARD;
        NotificationType notificationTypeEnum = NotificationType.SYSTEM;
        if (notificationType != NotificationProvider.NOTIFICATION_TYPE_SYSTEM) {
            notificationTypeEnum = NotificationType.BADGE;
        }
        boolean show = (state == NotificationProvider.NOTIFICATION_STATE_SHOW);
        return new Notification(dataId, dataType, notificationTypeEnum, show, data);
    }
}
