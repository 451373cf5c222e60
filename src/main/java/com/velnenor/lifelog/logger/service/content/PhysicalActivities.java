package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.physical.PhysicalLog;

/**
 * The components of information that represent a collection of physical activities.
 *
 */
public class PhysicalActivities extends AbstractElements {

    @Override
    public ElementType getElementType() {
        return ElementType.PHYSICAL_ACTIVITIES;
    }

    /**
     * Every row becomes a PhysicalLog unchecked, so callers must pass only physical activity rows.
     */
    @Override
    public void add(final ContentValues values) {
        PhysicalLog log = new PhysicalLog(values);
        mLogs.add(log);
    }
}
