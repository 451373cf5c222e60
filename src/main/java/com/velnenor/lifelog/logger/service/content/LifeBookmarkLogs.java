/*
 * Turns bookmark content rows into log objects, choosing the log class from each row's mimetype.
 * It collects them in the inherited mLogs under the LIFE_BOOKMARK element type.
 */
package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.smartwear.bookmark.BookmarkAttachmentLog;
import com.velnenor.lifelog.logger.smartwear.bookmark.BookmarkLog;

/**
 * The components of information that represent a collection of LifeBookmark.
 *
 */
public class LifeBookmarkLogs extends AbstractElements {

    @Override
    public ElementType getElementType() {
        return ElementType.LIFE_BOOKMARK;
    }

    @Override
    public void add(final ContentValues values) {
        // A bookmark row becomes a BookmarkLog, and a row with the file variant of the mimetype
        // becomes a BookmarkAttachmentLog. A row with any other mimetype, or with none, is dropped
        // without error.
        String mimetype = values.getAsString("mimetype");
        if ("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark"
                .equals(mimetype)) {
            BookmarkLog log = new BookmarkLog(values);
            mLogs.add(log);
        } else if ("vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark_file"
                .equals(mimetype)) {
            BookmarkAttachmentLog log = new BookmarkAttachmentLog(values);
            mLogs.add(log);
        }
    }
}
