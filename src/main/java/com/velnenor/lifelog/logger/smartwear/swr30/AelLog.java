/*
 * Adds nothing to Swr30ActivityLog but its own mimetype constant, so rows of that type are parsed
 * and written exactly like activity rows.
 */
package com.velnenor.lifelog.logger.smartwear.swr30;

import android.content.ContentValues;

/**
 * A log row of an activity the band derived on its own (AEL, mimetype ael_activity). It holds
 * the same columns as Swr30ActivityLog and is uploaded in the same form. Written from its caller,
 * SmartWearDerivedActivities.
 */
public class AelLog extends Swr30ActivityLog {

    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.ael_activity";

    public AelLog(ContentValues values) {
        super(values);
    }
}
