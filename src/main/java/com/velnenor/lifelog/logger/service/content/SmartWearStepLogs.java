/*
 * Step log group that wraps each row in a step entry whose class depends on the row's mimetype.
 */
package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;
import android.text.TextUtils;

import com.velnenor.lifelog.logger.smartwear.swr10.Swr10StepLog;
import com.velnenor.lifelog.logger.smartwear.swr30.Swr30StepLog;

public class SmartWearStepLogs extends AbstractElements {

    @Override
    public ElementType getElementType() {
        return ElementType.SMARTWEAR_STEP;
    }

    @Override
    public void add(ContentValues values) {
        String mimetype = values.getAsString("mimetype");
        // Rows with a null or empty mimetype are skipped.
        if (TextUtils.isEmpty(mimetype)) {
            return;
        }

        // The original step mimetype becomes a Swr10StepLog and step_v2 becomes a Swr30StepLog;
        // any other mimetype is dropped.
        if (mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.step")) {
            Swr10StepLog log = new Swr10StepLog(values);
            mLogs.add(log);

        } else if (mimetype.equals("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.step_v2")) {
            Swr30StepLog log = new Swr30StepLog(values);
            mLogs.add(log);
        }
    }
}
