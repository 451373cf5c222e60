/*
 * Smartwear location group: every added row is wrapped in a SwrLocationLog and kept in the
 * inherited list, reported as SMARTWEAR_LOCATION.
 */
package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.smartwear.locations.SwrLocationLog;

/**
 * A smartwear locations log block.
 */
public class SwrLocations extends AbstractElements {

    @Override
    public ElementType getElementType() {
        return ElementType.SMARTWEAR_LOCATION;
    }

    @Override
    public void add(ContentValues values) {
        SwrLocationLog log = new SwrLocationLog(values);
        mLogs.add(log);
    }
}
