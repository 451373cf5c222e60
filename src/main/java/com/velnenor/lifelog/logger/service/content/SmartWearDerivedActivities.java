/*
 * Collects derived activity rows from smart wear as AelLog entries under the
 * SMARTWEAR_DERIVED_ACTIVITY element type.
 */
package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;
import android.text.TextUtils;

import com.velnenor.lifelog.logger.smartwear.swr30.AelLog;

/**
 * The components of information that represent a collection of smart wear
 * derived activities.
 *
 */
public class SmartWearDerivedActivities extends AbstractElements {

    @Override
    public ElementType getElementType() {
        return ElementType.SMARTWEAR_DERIVED_ACTIVITY;
    }

    @Override
    public void add(final ContentValues values) {
        String mimetype = values.getAsString("mimetype");
        // Only rows with the ael_activity mimetype are kept. An empty, missing or different
        // mimetype leaves the collection unchanged.
        if (!TextUtils.isEmpty(mimetype)) {
            if (mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.ael_activity")) {
                AelLog log = new AelLog(values);
                mLogs.add(log);
            }
        }
    }
}
