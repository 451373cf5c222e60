package com.velnenor.lifelog.logger.upload;

/**
 * Interface to achieve dependency injection in the upload context.
 * See {@link UploadContext} for details.
 */
public interface Uploader {

    /**
     * Starts upload.
     * @param uploadId id of the upload.
     * @param listener to report changes to.
     */
    void start(long uploadId, UploadListener listener);

    /**
     * Cancels the running upload.
     */
    void cancel();

    /**
     * Returns true if a uploaded is ongoing.
     * @return true if a uploaded is ongoing.
     */
    boolean isUploading();

    /** Clean up. */
    void destroy();

    /**
     * Used by the uploader instance to report status, errors and completion.
     */
    interface UploadListener {

        /**
         * If there is a status change this is reported here.
         * @param uploadId of the upload.
         * @param status new status.
         */
        void onStatusChanged(long uploadId, int status);

        /**
         * Completed upload.
         * @param uploadId of the upload.
         * @param status final status.
         */
        void onCompleted(long uploadId, int status);

        /**
         * Upload finished with error.
         * @param uploadId of the upload.
         * @param error error code.
         * @param msg error message.
         */
        void onError(long uploadId, int error, String msg);
    }
}
