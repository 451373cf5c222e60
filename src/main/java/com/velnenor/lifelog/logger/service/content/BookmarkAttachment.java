/*
 * Keeps, out of upload cache rows, only those whose mimetype is the bookmark attachment item type,
 * wrapping each as a BookmarkAttachmentLog in the inherited mLogs list and reporting them as life
 * bookmark elements.
 */
package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.smartwear.bookmark.BookmarkAttachmentLog;

/**
 * The upload content of bookmarks with an attachment (written from its caller, DataUploader):
 * it holds the rows of that mimetype only.
 */
public class BookmarkAttachment extends AbstractElements implements UploadContent {

    @Override
    public ElementType getElementType() {
        return ElementType.LIFE_BOOKMARK;
    }

    @Override
    public void add(final ContentValues values) {
        // Any other mimetype is dropped silently; calling equals on the constant also handles a
        // row with no mimetype.
        if (BookmarkAttachmentLog.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
            mLogs.add(new BookmarkAttachmentLog(values));
        }
    }
}
