package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.location.LocationLog;

/**
 * The components of information that represent a collection of Location.
 *
 */
public class Locations extends AbstractElements {

    @Override
    public ElementType getElementType() {
        return ElementType.LOCATION;
    }

    /**
     * Every row becomes a LocationLog unchecked, so callers must pass only location rows.
     */
    @Override
    public void add(final ContentValues values) {
        LocationLog log = new LocationLog(values);
        mLogs.add(log);
    }
}
