package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.smartwear.bodymetrics.BodyMetricsLog;

/**
 * The components of information that represent a collection of smart wear body metrics logs.
 *
 */
public class BodyMetricsLogs extends AbstractElements {

    @Override
    public ElementType getElementType() {
        return ElementType.SMARTWEAR_BODY_METRICS;
    }

    /**
     * Every row becomes a BodyMetricsLog with no mimetype check, so only body metrics rows belong
     * here.
     */
    @Override
    public void add(final ContentValues values) {
        BodyMetricsLog log = new BodyMetricsLog(values);
        mLogs.add(log);
    }
}
