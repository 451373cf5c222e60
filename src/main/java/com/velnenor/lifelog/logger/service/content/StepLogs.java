/*
 * Step-count element group that wraps every added row in a StepLog, with no mimetype check.
 */
package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.stepdetector.StepLog;

public class StepLogs extends AbstractElements {

    @Override
    public ElementType getElementType() {
        return ElementType.STEP_COUNT;
    }

    @Override
    public void add(ContentValues values) {
        StepLog log = new StepLog(values);
        mLogs.add(log);
    }
}
