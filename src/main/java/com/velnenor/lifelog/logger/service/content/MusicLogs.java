package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.application.extension.MusicLog;

/**
 * The components of information that represent a collection of Music extention.
 *
 */
public class MusicLogs extends AbstractElements {

    @Override
    public ElementType getElementType() {
        return ElementType.MUSIC;
    }

    /**
     * Every row becomes a MusicLog unchecked, so callers must pass only music rows.
     */
    @Override
    public void add(final ContentValues values) {
        MusicLog log = new MusicLog(values);
        mLogs.add(log);
    }
}
