package com.velnenor.lifelog.logger.service.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presents upload metadata to upload to liflog servers.
 */
public class UploadMetadata implements UploadElement {
    /**
     * Serialized keys are id, firstUpload and retries.
     */
    private static final String UPLOAD_ID = "id";

    private static final String UPLOAD_TIMESTAMP = "firstUpload";

    private static final String UPLOAD_RETRIES = "retries";

    private String mUuid;
    private String mTimestamp;
    private int mRetryCount;

    /**
     * Unique ID that represents this upload.
     *
     * @param uuid unique ID to represent this upload.
     */
    public void setUuid(final String uuid) {
        mUuid = uuid;
    }

    /**
     * Retrieve unique ID of this upload.
     *
     * @return Unique ID string to represent this upload.
     */
    public String getUuid() {
        return mUuid;
    }

    /**
     * Timestamp of this upload being attempted/uploaded for the first time.
     *
     * @param timestamp UTC format of the upload.
     */
    public void setTimestamp(final String timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * Retrieve available timestamp for this upload.
     *
     * @return UTC formatted string of the upload
     */
    public String getTimestamp() {
        return mTimestamp;
    }

    /**
     * Retry count indicates how many times this upload was told to retry.
     *
     * @param retryCount number of retries of this upload.
     */
    public void setRetryCount(final int retryCount) {
        mRetryCount = retryCount;
    }

    /**
     * Retrieve retry count of this upload.
     *
     * @return Retry count of this upload.
     */
    public int getRetryCount() {
        return mRetryCount;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject metaData = new JSONObject();

        // putOpt skips null values, so an unset id or timestamp is simply absent. retries is an
        // int and is always written. With nothing set, the output is {"retries":0}.
        metaData.putOpt(UPLOAD_ID, mUuid);
        metaData.putOpt(UPLOAD_TIMESTAMP, mTimestamp);
        metaData.putOpt(UPLOAD_RETRIES, mRetryCount);
        return metaData;
    }
}
