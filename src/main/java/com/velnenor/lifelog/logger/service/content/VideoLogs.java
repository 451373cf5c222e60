/*
 * Video element group: each added row becomes a VideoLog in the inherited list, and the group
 * reports its type as VIDEO.
 */
package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.application.extension.VideoLog;

/**
 * A video log block.
 */
public class VideoLogs extends AbstractElements {

    @Override
    public ElementType getElementType() {
        return ElementType.VIDEO;
    }

    @Override
    public void add(ContentValues values) {
        VideoLog log = new VideoLog(values);
        mLogs.add(log);
    }
}
