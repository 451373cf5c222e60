/*
 * Holds two fixed lists of log mimetypes: the types whose rows are sent to the server, and the
 * types treated as attachments. Both lists are private and are only handed out as copies.
 */
package com.velnenor.lifelog.logger.upload;

/**
 * Contains log types that should be uploaded to the server.
 */
public final class UploadableLog {

    /**
     * Sixteen mimetypes; order has no meaning in this class, and an entry added here reaches every
     * caller of getLogTypes.
     */
    private static final String[] LOG_TYPES = {
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.physical",
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.application",
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.application.extension.music",
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.photo",
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.video",
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.location",
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.step",
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.activity",
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.step",
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark",
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.activity_v2",
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.step_v2",
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark_v2",
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.ael_activity",
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.location",
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.bodymetrics"
    };

    /**
     * A single mimetype, kept apart from the log types above and returned only by
     * getAttachmentTypes.
     */
    private static final String[] ATTACHMENT_TYPES = {
            "vnd.android.cursor.item/vnd.sonymobile.lifelog.logger.provider.log.smartwear.life-bookmark_file"
    };

    /** DISABLE CONSTRUCTOR */
    private UploadableLog() { // NOPMD
    }

    /**
     * The mime types we upload to the server.
     * 
     * @return The mime types.
     */
    public static String[] getLogTypes() {
        // clone returns a new array on each call, so a caller that changes its copy cannot alter
        // the shared list.
        return LOG_TYPES.clone();
    }

    /**
     * The mime types that are attachments.
     * 
     * @return The mime types.
     */
    public static String[] getAttachmentTypes() {
        return ATTACHMENT_TYPES.clone();
    }
}
