/*
 * Groups body metrics logs for upload by wrapping each stored row in a BodyMetricsLog and tagging
 * the group as the smartwear body metrics element type.
 */
package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.smartwear.bodymetrics.BodyMetricsLog;

/**
 * Collection of elements.
 */
public class BodyMetricsElements extends AbstractElements {

    @Override
    public ElementType getElementType() {
        return ElementType.SMARTWEAR_BODY_METRICS;
    }

    @Override
    public void add(ContentValues values) {
        // The log rebuilds its fields from the stored DATA columns.
        BodyMetricsLog log = new BodyMetricsLog(values);
        mLogs.add(log);
    }

}
