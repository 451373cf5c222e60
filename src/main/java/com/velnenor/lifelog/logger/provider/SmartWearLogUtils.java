package com.velnenor.lifelog.logger.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.lifelog.logger.smartwear.Smartwear;
import com.velnenor.lifelog.logger.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class responsible to clear logs from the SWR providers
 */
public class SmartWearLogUtils {

	/** selection parameters */
	private static final String[] DATA_PROJECTION = { "_id" };

	/** Activity types whose latest record is kept */
	private static final int[] ACTIVITY_TYPE = { 1, 2, 3, 4 };
	  /**
     * Clear the SWR10 logs, keeping the latest record of each activity type,
     * and reset the SWR30 tables
     * @param mContext - the context
     */
	public static void clearLogs(Context mContext) {
	    // The SWR10 pruning and the SWR30 table reset are separate steps.
	    clearSwr10Logs(mContext);
	    clearSwr30Logs(mContext);
	}

	/**
	 * Delete all logs from the SWR10 database except the latest record of each activity type
	 *
	* @param mContext - the context
     */
	private static void clearSwr10Logs(Context mContext) {
		// When no activity type has any record, the selection is null and nothing is deleted at
		// all.
		List<String> keepRecordsId = selectKeepRecordIds(mContext);
		String selection = createExcludedIdsSelection(keepRecordsId);
		if (selection == null) {
			DebugLog.d("Selecion is null");
			return;
		}

		ContentResolver resolver = mContext.getContentResolver();
		resolver.delete(Smartwear.Data.CONTENT_URI, selection, null);
	}

	/**
	 * Delete all logs from the SWR30 database
	 *
	 * @param mContext - the context
	 */
	private static void clearSwr30Logs(Context mContext)
	{
		ContentResolver resolver = mContext.getContentResolver();

		// The provider has no reset of its own: every row of the SWR30 tables is deleted.
		for (Uri uri : new Uri[] {Smartwear.Lifelog.CONTENT_URI, Smartwear.Locations.CONTENT_URI,
				Smartwear.BodyMetrics.CONTENT_URI, Smartwear.AelLog.CONTENT_URI,
				Smartwear.Attachments.CONTENT_URI}) {
			resolver.delete(uri, null, null);
		}
	}

	/**
	 * Return query string for statement: _ID NOT IN (...record ids...)
	 *
	 * @param keepRecordIds - the log ids to keep
     */
	private static String createExcludedIdsSelection(List<String> keepRecordIds) {
		String condition = " NOT IN ";
		return createLogIdsSelection(keepRecordIds, condition);
	}

	/**
	 * Returns a query string for the column (_id) and an included list (list)
	 *
	 * @param logIds - the log ids to check for
	 * @param included - either NOT IN or IN
     * @return the selection, or null if logIds is null
     */
	private static String createLogIdsSelection(List<String> logIds, String included) {
		// Callers never pass an empty list, because selectKeepRecordIds returns null instead. For
		// ids "20" and "25" the result is "_id NOT IN ('20','25')".
		if(logIds == null) {
			DebugLog.d("Ids is null");
			return null;
		}
		StringBuilder buf = new StringBuilder();
		// _ID NOT IN ('20','25','30',...)
		buf.append("_id").append(included).append("(");
		for(int i = 0; i < logIds.size(); i++) {
			buf.append("'").append(logIds.get(i)).append("'");
			if (i != logIds.size() - 1) {
				buf.append(",");
			}
		}
		buf.append(")");
		return buf.toString();
	}

	/**
	 * Returns a list of ids which should be kept in the logger db
	 *
	 * @param mContext - the context
     * @return the ids, or null if none were found
     */
	private static List<String> selectKeepRecordIds(Context mContext) {
		List<String> keepRecordIds = new ArrayList<String>();
		Cursor c = null;

		ContentResolver resolver = mContext.getContentResolver();
		StringBuilder selection = new StringBuilder();
		int index = 0;

		// Only records with a timestamp up to now are candidates. Together with the descending
		// sort, the first row is the latest such record of each type.
		selection.append("activity_type").append("=?").append(" AND ").append("timestamp").append("<=?");
		long timeValue = System.currentTimeMillis();
		for (int type : ACTIVITY_TYPE) {
			index = 0;
			String[] selectionArgs = new String[2];
			selectionArgs[index++] = Integer.toString(type);
			selectionArgs[index++] = String.valueOf(timeValue);
			try {
				 c = resolver.query(Smartwear.Data.CONTENT_URI, DATA_PROJECTION, selection.toString(), selectionArgs, "timestamp DESC");
				// At most one id is kept per activity type, so at most four in total.
				if (c != null && c.moveToNext()) {
					keepRecordIds.add(c.getString(c.getColumnIndex("_id")));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		// An empty result is turned into null so the caller skips the delete.
		if (keepRecordIds.size() == 0) {
			keepRecordIds = null;
		}
		return keepRecordIds;
	}

}
