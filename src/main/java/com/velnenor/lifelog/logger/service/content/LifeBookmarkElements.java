/*
 * Collects bookmark logs for upload: add wraps values in a BookmarkLog only when their mimetype is
 * the life-bookmark type, and ignores all other rows.
 */
package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.smartwear.bookmark.BookmarkLog;

public class LifeBookmarkElements extends AbstractElements {

    @Override
    public ElementType getElementType() {
        return ElementType.LIFE_BOOKMARK;
    }

    @Override
    public void add(ContentValues values) {
        String mimeType = values.getAsString("mimetype");
        // Calling equals on the constant means a missing mimetype is skipped rather than throwing.
        if ("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark"
                .equals(mimeType)) {
            BookmarkLog log = new BookmarkLog(values);
            mLogs.add(log);
        }
    }
}
