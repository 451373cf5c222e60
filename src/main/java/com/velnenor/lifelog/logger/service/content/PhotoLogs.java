package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.application.extension.PhotoLog;

/**
 * The components of information that represent a collection of Photo.
 *
 */
public class PhotoLogs extends AbstractElements {

    @Override
    public ElementType getElementType() {
        return ElementType.PHOTO;
    }

    /**
     * Every row becomes a PhotoLog unchecked, so callers must pass only photo rows.
     */
    @Override
    public void add(final ContentValues values) {
        PhotoLog log = new PhotoLog(values);
        mLogs.add(log);
    }

}
