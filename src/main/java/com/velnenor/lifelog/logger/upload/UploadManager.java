package com.velnenor.lifelog.logger.upload;

/**
 * Registers upload requests and controls the uploads they create (written from its callers,
 * LogUploaderService and UploadManagerImpl).
 */
public interface UploadManager {

    /**
     * Told the result of a registered request.
     */
    interface RequestListener {

        /**
         * An upload was created for the request.
         * @param requestId id of the created upload.
         */
        void onRequestCreated(long requestId);

        /**
         * No upload was created: 1000 when there was nothing to upload, 1001 otherwise.
         * @param reason the failure code.
         */
        void onRequestFailed(int reason);
    }

    /**
     * Registers a request; the listener hears of each upload it creates.
     */
    void register(Request request, RequestListener l);

    /** Cancels the requests being registered. */
    void cancelRequest();

    /** True if an upload waits to be started. */
    boolean hasPendingUploads();

    /** Ids of the uploads that wait to be started, or null if there are none. */
    long[] getPendingUploads();

    /** Starts the uploads that wait. */
    void startPendingUploads();

    /** Cancels the running upload. */
    void cancelPendingUploads();

    /** Clean up. */
    void destroy();
}
