/*
 * Collects smart wear activity rows into the inherited mLogs, picking the log class from each
 * row's mimetype. Its element type is SMARTWEAR_ACTIVITY.
 */
package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;
import android.text.TextUtils;

import com.velnenor.lifelog.logger.smartwear.swr10.Swr10ActivityLog;
import com.velnenor.lifelog.logger.smartwear.swr30.Swr30ActivityLog;

/**
 * The components of information that represent a collection of smart wear activities.
 *
 */
public class SmartWearActivities extends AbstractElements {

    @Override
    public ElementType getElementType() {
        return ElementType.SMARTWEAR_ACTIVITY;
    }

    @Override
    public void add(final ContentValues values) {
        String mimetype = values.getAsString("mimetype");
        // A missing or empty mimetype skips the row. The activity mimetype maps to
        // Swr10ActivityLog, the one with the _v2 suffix maps to Swr30ActivityLog, and any other
        // mimetype is dropped.
        if (!TextUtils.isEmpty(mimetype)) {
            if (mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.activity")) {
                Swr10ActivityLog log = new Swr10ActivityLog(values);
                mLogs.add(log);
            } else if (mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.activity_v2")) {
                Swr30ActivityLog log = new Swr30ActivityLog(values);
                mLogs.add(log);
            }
        }
    }
}
