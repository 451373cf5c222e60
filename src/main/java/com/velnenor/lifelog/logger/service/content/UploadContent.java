/*
 * Rows are fed in through add, and isEmpty and size report only what was kept, which may be fewer
 * rows than were offered.
 */
package com.velnenor.lifelog.logger.service.content;

import android.content.ContentValues;

/**
 * A batch of upload cache rows to be sent in one request (written from its caller, DataUploader).
 */
public interface UploadContent {

    /**
     * Takes the row if it is of a kind this content holds; other rows are ignored.
     */
    void add(ContentValues values);

    boolean isEmpty();

    /**
     * The number of items held.
     */
    int size();
}
