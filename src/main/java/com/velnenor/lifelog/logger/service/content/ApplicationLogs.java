package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.application.ApplicationLog;

/**
 * The components of information that represent a collection of from all applications. The logs
 * which is collected from all application.
 *
 */
public class ApplicationLogs extends AbstractElements {

    @Override
    public ElementType getElementType() {
        return ElementType.APPLICATION;
    }

    /**
     * Every row is wrapped as an ApplicationLog without checking its mimetype, so callers must
     * route only application rows here.
     */
    @Override
    public void add(final ContentValues values) {
        ApplicationLog log = new ApplicationLog(values);
        mLogs.add(log);
    }
}
